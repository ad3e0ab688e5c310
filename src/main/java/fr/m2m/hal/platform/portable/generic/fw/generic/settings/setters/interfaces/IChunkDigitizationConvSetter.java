package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Conventional pulser settings: high voltage per table and pulse width per channel. */
public interface IChunkDigitizationConvSetter
{
    void set_staticParam_hv_pulse_voltage_conv(int tableIdx, double voltage);

    int count_staticParam_hv_pulse_voltage_conv();

    void set_dynamicParam_pg_pulse_width_conv(int timeslot, int convChannel, double pulseWidth);
}

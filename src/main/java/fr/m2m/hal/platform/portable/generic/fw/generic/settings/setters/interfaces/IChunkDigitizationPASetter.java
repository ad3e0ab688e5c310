package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Phased-array pulser settings: high voltage per group and pulse width. */
public interface IChunkDigitizationPASetter
{
    void set_staticParam_hv_pulse_voltage_pa(int groupIdx, double voltage);

    int count_staticParam_hv_pulse_voltage_pa();

    void set_dynamicParam_pg_pulse_width_pa(int timeslot, double pulseWidth);
}

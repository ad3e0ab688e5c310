package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Firmware table of the phased-array gain linearization. */
public interface IChunkCalibrationPASetter
{
    void set_staticParam_pa_gain_value(int index, short value);

    int count_staticParam_pa_gain_values();
}

package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Firmware tables of the conventional gain linearization, one per channel group. */
public interface IChunkCalibrationConvSetter
{
    void set_staticParam_conv_gain_value(int groupIdx, int index, short value);

    int count_staticParam_conv_gain_values(int groupIdx);
}

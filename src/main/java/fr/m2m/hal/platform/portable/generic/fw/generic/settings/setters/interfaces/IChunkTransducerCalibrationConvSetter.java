package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Balancing gains of the conventional channels. */
public interface IChunkTransducerCalibrationConvSetter
{
    void set_staticParam_cg_gain_channel_conv(int convChannel, double gainDb);
}

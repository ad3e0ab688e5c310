package fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces;

/** Balancing gains of the phased-array channels. */
public interface IChunkTransducerCalibrationPASetter
{
    void set_staticParam_cg_gain_channel_ch(int hwChannel, double gainDb);
}

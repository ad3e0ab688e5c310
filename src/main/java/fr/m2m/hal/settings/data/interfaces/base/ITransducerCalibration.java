/*
 * Calibration of one transducer listed by IFullSettingsDataGeneric: active channels, channel
 * mapping, per-channel balancing gain.
 */
package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

public interface ITransducerCalibration
{
    boolean isPhasedArray();

    Set<Integer> getActiveChannels();

    int getChannelMapping(int channel);

    double getBalancingGain(int channel);
}

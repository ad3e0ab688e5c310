package fr.m2m.hal.settings.data.interfaces.base;

import java.util.Set;

public interface ITransducerReception
{
    boolean isPhasedArray();

    Set<Integer> getActiveChannels();

    /** @return the hardware channel of a transducer channel */
    int getChannelMapping(int channel);

    double getSamplingFrequency();

    EAverageMode getAverageMode();

    boolean isTofd();
}

/*
 * Emission transducer settings filled through public fields: active channels in ascending order, a
 * transducer-to-hardware channel map, a phased-array flag, and pulse tension and width.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TransducerEmission implements ITransducerEmission
{
    public final Set<Integer> activeChannels = new TreeSet<Integer>();
    /** hardware channel per transducer channel */
    public final Map<Integer, Integer> channelsMapping = new HashMap<Integer, Integer>();
    public boolean isPhasedArray;
    public double pulseTension;
    public double pulseWidth;
    public double centralFrequency;

    @Override
    public boolean isPhasedArray()
    {
        return isPhasedArray;
    }

    @Override
    public Set<Integer> getActiveChannels()
    {
        return activeChannels;
    }

    @Override
    public int getChannelMapping(final int channel)
    {
        // Unboxes the mapped value, so a channel absent from channelsMapping throws
        // NullPointerException.
        return channelsMapping.get(channel);
    }

    @Override
    public double getPulseTension()
    {
        return pulseTension;
    }

    @Override
    public double getPulseWidth()
    {
        return pulseWidth;
    }
}

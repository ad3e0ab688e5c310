/*
 * Reception transducer settings filled through public fields and read back through
 * ITransducerReception: active channels sorted by TreeSet, a transducer-to-hardware channel map,
 * sampling frequency, averaging mode and the tofd flag.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class TransducerReception implements ITransducerReception
{
    public final Set<Integer> activeChannels = new TreeSet<Integer>();
    /** hardware channel per transducer channel */
    public final Map<Integer, Integer> channelsMapping = new HashMap<Integer, Integer>();
    public boolean isPhasedArray;
    public double samplingFrequency;
    public EAverageMode averageMode;
    public boolean tofd;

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
        // A channel missing from channelsMapping makes the unboxing throw NullPointerException.
        return channelsMapping.get(channel);
    }

    @Override
    public double getSamplingFrequency()
    {
        return samplingFrequency;
    }

    @Override
    public EAverageMode getAverageMode()
    {
        // Null until a caller sets averageMode; once set, the mode's getStep gives the number of
        // shots averaged, so AVERAGE_4 gives 4.
        return averageMode;
    }

    @Override
    public boolean isTofd()
    {
        return tofd;
    }
}

/*
 * Mutable gate settings. Public fields hold identity, synchronisation, threshold and detection
 * mode; two per-timeslot tables hold start and length; the IGate getters read them back. Signal
 * output is enabled per decimation factor through a set, and peak output through a flag. Both can
 * change only through their setters. The tables are sized once by the constructor, so the timeslot
 * count is fixed for the life of the gate.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Gate implements IGate
{
    public int id;
    public int synchroId;
    public boolean isReferentGateForSynchro;
    public boolean isSynchronized;
    public EThresholdType thresholdType;
    public EPeakDetectionMode peakDetectionMode;
    /** threshold in percent of the amplitude reference */
    public double threshold;
    /** gate start per timeslot */
    public final double[] delayTable;
    /** gate length per timeslot */
    public final double[] depthTable;
    /**
     * Exposed directly: getDecimationFactors returns this live list, so callers can change it. It
     * is kept separately from the set of enabled signals.
     */
    public final List<Integer> decimationFactors = new ArrayList<Integer>();

    /**
     * Decimation factors whose signal is on. A factor absent from the set reads as off.
     */
    private final Set<Integer> signalEnabled = new HashSet<Integer>();
    private boolean peakEnabled;

    /**
     * Every table entry starts at 0. for each timeslot. A negative count throws
     * NegativeArraySizeException.
     */
    public Gate(final int timeslotCount)
    {
        this.delayTable = new double[timeslotCount];
        this.depthTable = new double[timeslotCount];
    }

    /**
     * Set semantics: enabling a factor twice keeps one entry, and disabling an absent factor does
     * nothing.
     */
    public void setSignalEnabled(final int decimationFactor, final boolean enabled)
    {
        if (enabled)
        {
            signalEnabled.add(decimationFactor);
        }
        else
        {
            signalEnabled.remove(decimationFactor);
        }
    }

    public void setPeakEnabled(final boolean enabled)
    {
        this.peakEnabled = enabled;
    }

    @Override
    public int getId()
    {
        return id;
    }

    @Override
    public double getStart(final int timeslot)
    {
        // Only the array bounds are checked: a timeslot outside 0 to count - 1 throws
        // ArrayIndexOutOfBoundsException.
        return delayTable[timeslot];
    }

    @Override
    public double getLength(final int timeslot)
    {
        return depthTable[timeslot];
    }

    @Override
    public double getMaxLength()
    {
        // Starts at 0., so with no timeslots, or only negative lengths, the result is 0. For
        // example, lengths {2.5, 4., 1.} give 4.
        double max = 0.;
        for (final double length : depthTable)
        {
            max = Math.max(max, length);
        }
        return max;
    }

    @Override
    public List<Integer> getDecimationFactors()
    {
        return decimationFactors;
    }

    @Override
    public boolean isSignalEnabled(final int decimationFactor)
    {
        return signalEnabled.contains(decimationFactor);
    }

    @Override
    public boolean isPeakEnabled()
    {
        return peakEnabled;
    }

    @Override
    public boolean isSynchronized()
    {
        return isSynchronized;
    }

    @Override
    public int getSynchroId()
    {
        return synchroId;
    }

    @Override
    public boolean isReferentGateForSynchro()
    {
        return isReferentGateForSynchro;
    }

    @Override
    public double getThreshold()
    {
        return threshold;
    }

    @Override
    public EThresholdType getThresholdType()
    {
        return thresholdType;
    }

    @Override
    public EPeakDetectionMode getPeakDetectionMode()
    {
        return peakDetectionMode;
    }
}

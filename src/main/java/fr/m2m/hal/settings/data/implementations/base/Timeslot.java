/*
 * Delay laws of one timeslot: TreeSet keeps the active emission and reception channels in
 * ascending order, separate maps hold the per-channel delays, and an optional TCG curve completes
 * it. Callers fill the sets and maps independently, so each active channel needs its own delay
 * entry.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ITCGCurve;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class Timeslot implements ITimeslot
{
    public final Set<Integer> emissionActiveChannels = new TreeSet<Integer>();
    /** emission delay per active channel */
    public final Map<Integer, Double> emissionDelays = new HashMap<Integer, Double>();
    public final Set<Integer> receptionActiveChannels = new TreeSet<Integer>();
    /** reception delay per active channel */
    public final Map<Integer, Double> receptionDelays = new HashMap<Integer, Double>();
    public ITCGCurve tcgCurve;

    @Override
    public Set<Integer> getEmissionActiveChannels()
    {
        return emissionActiveChannels;
    }

    @Override
    public Set<Integer> getReceptionActiveChannels()
    {
        return receptionActiveChannels;
    }

    @Override
    public double getEmissionDelay(final int channel)
    {
        // Unboxes the map value, so a channel with no entry throws NullPointerException instead of
        // returning 0.
        return emissionDelays.get(channel);
    }

    @Override
    public double getReceptionDelay(final int channel)
    {
        return receptionDelays.get(channel);
    }

    @Override
    public ITCGCurve getTCGCurve()
    {
        return tcgCurve;
    }
}

/*
 * Mutable salvo settings for the standard firmware: callers fill the public fields and timeslot
 * slots directly, then pass the object on as an ISalvo whose getters return those same fields
 * unchanged. The timeslot array length is fixed at construction, so the timeslot count cannot
 * change afterwards. The gates list and the gain array are handed out as the stored objects, so
 * edits made through a getter's result change this salvo.
 */
package fr.m2m.hal.settings.data.implementations.base;

import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ISalvo;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslot;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

import java.util.ArrayList;
import java.util.List;

public class Salvo implements ISalvo
{
    public ITransducerEmission transducerEmission;
    public ITransducerReception transducerReception;
    public IFIR fir;
    /**
     * Slots start null, and getTimeslot returns null for any index a caller has not filled yet.
     */
    public final ITimeslot[] timeslots;
    public final List<IGate> gates = new ArrayList<IGate>();
    public ESignalType signalType;
    public double prf;
    public double samplingDelay;
    public double samplingDelayOffset;
    public double samplingDepth;
    public boolean iirFilterEnabled;
    public boolean anaFirst;
    public double analogicGainOnElementaryChannel;
    public double firstNumericGainOnSum;
    public double secondNumericGainOnSum;
    /** one gain per timeslot, or null */
    public double[] beamBalancingGains;

    /**
     * A negative count throws NegativeArraySizeException, and zero gives a salvo with no
     * timeslots.
     */
    public Salvo(final int timeslotCount)
    {
        this.timeslots = new ITimeslot[timeslotCount];
    }

    @Override
    public ITransducerEmission getTransducerEmission()
    {
        return transducerEmission;
    }

    @Override
    public ITransducerReception getTransducerReception()
    {
        return transducerReception;
    }

    @Override
    public IFIR getFIR()
    {
        return fir;
    }

    @Override
    public int getTimeslotCount()
    {
        return timeslots.length;
    }

    @Override
    public ITimeslot getTimeslot(final int index)
    {
        // An index outside 0 to getTimeslotCount() - 1 throws ArrayIndexOutOfBoundsException; with
        // 3 timeslots, index 3 fails.
        return timeslots[index];
    }

    @Override
    public ESignalType getSignalType()
    {
        return signalType;
    }

    @Override
    public List<IGate> getGates()
    {
        // Returns the stored list, so a caller who adds a gate to it adds that gate to this salvo.
        return gates;
    }

    @Override
    public double getPRF()
    {
        return prf;
    }

    @Override
    public double getSamplingDelay()
    {
        return samplingDelay;
    }

    @Override
    public double getSamplingDelayOffset()
    {
        return samplingDelayOffset;
    }

    @Override
    public double getSamplingDepth()
    {
        return samplingDepth;
    }

    @Override
    public boolean isIirFilterEnabled()
    {
        return iirFilterEnabled;
    }

    @Override
    public boolean isAnaFirst()
    {
        return anaFirst;
    }

    @Override
    public double getAnalogicGainOnElementaryChannel()
    {
        return analogicGainOnElementaryChannel;
    }

    @Override
    public double getFirstNumericGainOnSum()
    {
        return firstNumericGainOnSum;
    }

    @Override
    public double getSecondNumericGainOnSum()
    {
        return secondNumericGainOnSum;
    }

    @Override
    public double[] getBeamBalancingGains()
    {
        // Returns the stored array, not a copy, and its length is not checked against the timeslot
        // count here.
        return beamBalancingGains;
    }
}

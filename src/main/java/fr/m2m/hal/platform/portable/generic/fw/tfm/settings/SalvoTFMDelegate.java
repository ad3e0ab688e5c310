/*
 * Forwards every ISalvoTFM getter to a wrapped salvo, so a subclass can replace one answer, such
 * as the reception, and keep the rest. Nothing is cached here. Each answer is read from the
 * wrapped salvo at the moment it is asked for.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm.settings;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoTFM;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * A TFM salvo answering as another one; subclasses override what they change.
 */
public class SalvoTFMDelegate implements ISalvoTFM
{
    /**
     * Wrapped salvo. It is protected so that subclasses can read from it when they build their
     * overriding answers, and it is never reassigned.
     */
    protected final ISalvoTFM salvo;

    /**
     * There is no null check. A null salvo only fails on the first forwarded call, with a
     * NullPointerException.
     */
    public SalvoTFMDelegate(final ISalvoTFM salvo)
    {
        this.salvo = salvo;
    }

    @Override public int getEmissionDecimation() { return salvo.getEmissionDecimation(); }
    @Override public ITransducerEmission getTransducerEmission() { return salvo.getTransducerEmission(); }
    @Override public ITransducerReception getTransducerReception() { return salvo.getTransducerReception(); }
    @Override public IFIR getFIR() { return salvo.getFIR(); }
    @Override public int getTimeslotCount() { return salvo.getTimeslotCount(); }
    /**
     * The index is passed through unchanged. Its valid range is whatever the wrapped salvo
     * accepts, and getTimeslotCount gives that salvo's count.
     */
    @Override public ITimeslotBase getTimeslot(final int index) { return salvo.getTimeslot(index); }
    @Override public double getPRF() { return salvo.getPRF(); }
    @Override public double getSamplingDelay() { return salvo.getSamplingDelay(); }
    @Override public double getSamplingDelayOffset() { return salvo.getSamplingDelayOffset(); }
    @Override public double getSamplingDepth() { return salvo.getSamplingDepth(); }
    @Override public boolean isIirFilterEnabled() { return salvo.isIirFilterEnabled(); }
    @Override public boolean isAnaFirst() { return salvo.isAnaFirst(); }
    @Override public double getAnalogicGainOnElementaryChannel() { return salvo.getAnalogicGainOnElementaryChannel(); }
    @Override public double getFirstNumericGainOnSum() { return salvo.getFirstNumericGainOnSum(); }
    @Override public double getSecondNumericGainOnSum() { return salvo.getSecondNumericGainOnSum(); }
    /**
     * No copy is made here: the caller gets whatever array the wrapped salvo returns.
     */
    @Override public double[] getBeamBalancingGains() { return salvo.getBeamBalancingGains(); }
}

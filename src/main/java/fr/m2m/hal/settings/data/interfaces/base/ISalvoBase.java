package fr.m2m.hal.settings.data.interfaces.base;

/**
 * What every kind of salvo has: transducers, timeslots, sampling, PRF, filters and gains.
 */
public interface ISalvoBase
{
    ITransducerEmission getTransducerEmission();

    ITransducerReception getTransducerReception();

    IFIR getFIR();

    int getTimeslotCount();

    ITimeslotBase getTimeslot(int index);

    double getPRF();

    double getSamplingDelay();

    double getSamplingDelayOffset();

    double getSamplingDepth();

    boolean isIirFilterEnabled();

    /** @return true to put the gain in the analogic chain first, false in the digital one */
    boolean isAnaFirst();

    double getAnalogicGainOnElementaryChannel();

    double getFirstNumericGainOnSum();

    double getSecondNumericGainOnSum();

    /** @return one gain per timeslot, or null */
    double[] getBeamBalancingGains();
}

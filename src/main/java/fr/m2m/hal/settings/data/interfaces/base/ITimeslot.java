package fr.m2m.hal.settings.data.interfaces.base;

/**
 * A timeslot of a standard salvo: delay laws and TCG.
 */
public interface ITimeslot extends ITimeslotBase
{
    double getEmissionDelay(int channel);

    double getReceptionDelay(int channel);

    /** @return the TCG curve, or null when none */
    ITCGCurve getTCGCurve();
}

package fr.m2m.hal.settings.data.interfaces.base;

import java.util.List;

/**
 * A gate of a salvo: a start and a length per timeslot, signal output per decimation factor, peak output.
 */
public interface IGate
{
    enum EThresholdType
    {
        ABSOLUTE,
        NEGATIVE,
        POSITIVE
    }

    enum EPeakDetectionMode
    {
        PEAK_MAX,
        PEAK_MAX_THRESHOLD_CROSSING,
        FIRST_PEAK,
        FIRST_PEAK_THRESHOLD_CROSSING,
        LAST_PEAK
    }

    int getId();

    double getStart(int timeslot);

    double getLength(int timeslot);

    /** @return the largest length over the timeslots */
    double getMaxLength();

    List<Integer> getDecimationFactors();

    boolean isSignalEnabled(int decimationFactor);

    boolean isPeakEnabled();

    boolean isSynchronized();

    int getSynchroId();

    boolean isReferentGateForSynchro();

    /** @return the threshold in percent of the amplitude reference */
    double getThreshold();

    EThresholdType getThresholdType();

    EPeakDetectionMode getPeakDetectionMode();
}

package fr.m2m.hal.platform;

/**
 * Sample counts of a platform's acquisition chain. Times in us, frequencies in MHz.
 */
public interface IPlatformTools
{
    /** @return the samples digitized over depth at samplingFrequency */
    int computeDigitSampleCount(double samplingFrequency, double depth);

    /** @return the samples a gate of that length gives once decimated by decimationFactor */
    int computeGateSampleCount(double samplingFrequency, double length, int decimationFactor);

    /** Throws HALSettingsGeneratorDataInvalidException when a shot uses more PA channels than the platform has. */
    void checkChannelCounts(int emissionChannelCount, int receptionChannelCount);
}

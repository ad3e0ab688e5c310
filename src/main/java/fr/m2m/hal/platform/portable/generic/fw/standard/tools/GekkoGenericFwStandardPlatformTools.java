/*
 * Computes sample counts from a frequency in MHz and a time in us, rounding up, and rejects shots
 * that use more phased-array channels than the board limits. The digitization count adds a fixed
 * margin when built for emulation, and the gate count divides by the decimation factor first. The
 * channel check compares each count against the lower of the per-direction limit and the overall
 * channel limit.
 */
package fr.m2m.hal.platform.portable.generic.fw.standard.tools;

import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.platform.IPlatformTools;

/**
 * Sample counts of the Gekko generation boards. In emulation the digitizer takes {@value #SIMU_EXTRA_SAMPLES} extra
 * samples past the depth (margin for the emulated echoes); gates are not affected.
 */
public class GekkoGenericFwStandardPlatformTools implements IPlatformTools
{
    public static final int SIMU_EXTRA_SAMPLES = 32;

    private final boolean simuExtraSamples;
    private final int paChannelMax;
    private final int paReceptionMax;
    private final int paEmissionMax;

    public GekkoGenericFwStandardPlatformTools(final boolean emulation, final int paChannelMax, final int paReceptionMax, final int paEmissionMax)
    {
        this.simuExtraSamples = emulation;
        this.paChannelMax = paChannelMax;
        this.paReceptionMax = paReceptionMax;
        this.paEmissionMax = paEmissionMax;
    }

    /**
     * Rounds up but ignores an excess of up to 1e-6, so floating error just above an integer adds
     * no sample: 250.0000001 gives 250, while 250.2 gives 251.
     */
    private static int samples(final double sampleCount)
    {
        return (int)Math.ceil(sampleCount - 1e-6);
    }

    @Override
    public int computeDigitSampleCount(final double samplingFrequency, final double depth)
    {
        // Example: 100 MHz over 10 us gives 1000 samples, or 1032 in emulation.
        return samples(samplingFrequency * depth) + (simuExtraSamples ? SIMU_EXTRA_SAMPLES : 0);
    }

    @Override
    public int computeGateSampleCount(final double samplingFrequency, final double length, final int decimationFactor)
    {
        // Division comes before rounding up: 100 MHz, 10 us and factor 3 give ceil(333.33) = 334.
        return samples(samplingFrequency * length / decimationFactor);
    }

    @Override
    public void checkChannelCounts(final int emissionChannelCount, final int receptionChannelCount)
    {
        // Each direction is limited by the lower of its own maximum and the overall channel
        // maximum, so with 64 channels and 128 receivers the reception limit is 64.
        if (emissionChannelCount > Math.min(paEmissionMax, paChannelMax) || receptionChannelCount > Math.min(paReceptionMax, paChannelMax))
        {
            throw new HALSettingsGeneratorDataInvalidException("Too many PA channels in a shot: " + emissionChannelCount + " emitting, "
                    + receptionChannelCount + " receiving");
        }
    }
}

/*
 * Exposes the values of a standard firmware and overrides the asFwStandardProperties cast of
 * IHALFirmwareProperties, so generic firmware properties can be narrowed to this type.
 */
package fr.m2m.hal.fw.properties;

/**
 * Properties of a standard firmware: amplitude scales, pipe delays (us) and emission offsets.
 */
public interface IGekkoGenericFwStandardProperties extends IHALFirmwareProperties
{
    double getPASumAmplitudeMinValue();

    double getPASumAmplitudeMaxValue();

    double getPASumAmplitudeRefValue();

    double getConvAmplitudeMinValue();

    double getConvAmplitudeMaxValue();

    double getConvAmplitudeRefValue();

    int getSignalGateCountMax();

    double getPAPipeDelay();

    double getPAOffsetEmission_A();

    double getPAOffsetEmission_B();

    double getConvPipeDelay();

    double getConvOffsetEmission_A();

    double getConvOffsetEmission_B();

    /**
     * Returns this object instead of throwing HALUnsupportedOperationException, as the inherited
     * default does for other firmware.
     */
    @Override
    default IGekkoGenericFwStandardProperties asFwStandardProperties()
    {
        return this;
    }
}

package fr.m2m.hal.fw.properties;

import fr.m2m.hal.IGeneralPlatformProperties.ITFMPlatformProperties;

/**
 * Properties of a TFM (full matrix capture) firmware.
 */
public interface IGekkoGenericFwTFMProperties extends IHALFirmwareProperties, ITFMPlatformProperties
{
    /** @return the pipe delay (us) of the reception chain */
    double getPipeDelay();

    @Override
    default ITFMPlatformProperties asFwTFMProperties()
    {
        return this;
    }
}

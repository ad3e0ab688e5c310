package fr.m2m.hal.fw.properties;

import fr.m2m.hal.IGeneralPlatformProperties.IATFMPlatformProperties;
import fr.m2m.hal.IGeneralPlatformProperties.ITFMPlatformProperties;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;

/**
 * Properties of a firmware (fw.properties and fw_auto_generated.properties of its directory).
 */
public interface IHALFirmwareProperties
{
    /** @return the version the firmware's flash slot must hold */
    int getFwVersion();

    /** @return the timestamp the firmware's flash slot must hold */
    int getFwTimestamp();

    int getFrameVersion();

    default IGekkoGenericFwStandardProperties asFwStandardProperties()
    {
        throw new HALUnsupportedOperationException("Not a standard firmware");
    }

    default ITFMPlatformProperties asFwTFMProperties()
    {
        throw new HALUnsupportedOperationException("Not a TFM firmware");
    }

    default IATFMPlatformProperties asFwATFMProperties()
    {
        throw new HALUnsupportedOperationException("Not an ATFM firmware");
    }
}

package fr.m2m.hal.fw.properties;

import fr.m2m.hal.IGeneralPlatformProperties.IATFMPlatformProperties;

import java.io.File;

/**
 * Properties of an ATFM firmware: read as those of a TFM firmware.
 */
public class GekkoGenericFwATFMProperties extends GekkoGenericFwTFMProperties implements IATFMPlatformProperties
{
    public GekkoGenericFwATFMProperties(final File fwDirectory)
    {
        super(fwDirectory);
    }

    @Override
    public IATFMPlatformProperties asFwATFMProperties()
    {
        return this;
    }
}

/*
 * Assembles the Salamander TFM firmware support from TFM firmware properties, the Salamander
 * standard firmware's platform tools, and a TFM settings generator built with false as its last
 * argument. The public constructor creates properties and tools once and passes them through the
 * private constructor to both the parent and the generator.
 */
package fr.m2m.hal.platform.portable.salamander.fw.tfm;

import fr.m2m.hal.fw.properties.GekkoGenericFwTFMProperties;
import fr.m2m.hal.fw.properties.IGekkoGenericFwTFMProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.salamander.fw.standard.SalamanderFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * TFM firmware: full-matrix acquisition with 8-bit samples.
 */
public class SalamanderFwTFMSupport extends FirmwareGenericSupport
{
    public static IPlatformTools createPlatformTools(final boolean emulation, final IPlatformProperties platformProperties)
    {
        return SalamanderFirmwareStandardSupport.createPlatformTools(emulation, platformProperties);
    }

    public static IGekkoGenericFwTFMProperties createFwProperties(final File fwDirectory)
    {
        return new GekkoGenericFwTFMProperties(fwDirectory);
    }

    public SalamanderFwTFMSupport(final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformProperties platformProperties, final boolean emulation)
    {
        // Delegating to the private constructor ensures that the properties and tools given to the
        // parent are the same instances the generator uses.
        this(fwDirectory, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwDirectory), createPlatformTools(emulation, platformProperties));
    }

    private SalamanderFwTFMSupport(final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformProperties platformProperties, final IGekkoGenericFwTFMProperties fwProperties, final IPlatformTools tools)
    {
        // Same construction as the Salamander ATFM support, except that it uses TFM properties and
        // passes false as the last generator argument. The firmware tools are empty.
        super(fwDirectory, fwProperties, new IHALFirmwareTools() {},
              new GekkoGenericFwTFMSettingsGenerator(platformProperties, fwProperties, fwDirectory, settingsAjuster, tools, dataProvider, false));
    }
}

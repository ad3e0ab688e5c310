/*
 * Assembles the Salamander ATFM firmware support from three parts: ATFM firmware properties read
 * from the firmware directory, the platform tools of the Salamander standard firmware, and a TFM
 * settings generator built with true as its last argument. The public constructor creates
 * properties and tools once and passes them through the private constructor to both the parent and
 * the generator. getAcquisitionInformation is static, so acquisition information can be computed
 * from settings without building this support.
 */
package fr.m2m.hal.platform.portable.salamander.fw.atfm;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.fw.properties.GekkoGenericFwATFMProperties;
import fr.m2m.hal.fw.properties.IGekkoGenericFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.salamander.fw.standard.SalamanderFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * ATFM firmware: full-matrix acquisition with 16-bit samples, streamed in the compatibility signal format.
 */
public class SalamanderFwATFMSupport extends FirmwareGenericSupport
{
    public static IPlatformTools createPlatformTools(final boolean emulation, final IPlatformProperties platformProperties)
    {
        return SalamanderFirmwareStandardSupport.createPlatformTools(emulation, platformProperties);
    }

    /**
     * The result is typed as the TFM properties interface, which is what the shared TFM settings
     * generator and acquisition information generator take.
     */
    public static IGekkoGenericFwTFMProperties createFwProperties(final File fwDirectory)
    {
        return new GekkoGenericFwATFMProperties(fwDirectory);
    }

    /**
     * The settings must be an IFullSettingsDataGeneric. Any other IFullSettingsData fails the cast
     * with a ClassCastException.
     */
    public static IAcquisitionInformation getAcquisitionInformation(final IPlatformProperties platformProperties, final IHALFirmwareProperties fwProperties,
            final IPlatformTools tools, final IFullSettingsData settings)
    {
        // Settings pass through createSettingsWithEmissionDecimator before being read. The
        // acquisition generator gets true as its last argument, like the settings generator built
        // below.
        return new GekkoGenericFwTFMAcquisitionInformationGenerator(platformProperties, fwProperties, tools, true)
                .getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric)settings));
    }

    public SalamanderFwATFMSupport(final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformProperties platformProperties, final boolean emulation)
    {
        this(fwDirectory, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwDirectory), createPlatformTools(emulation, platformProperties));
    }

    private SalamanderFwATFMSupport(final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformProperties platformProperties, final IGekkoGenericFwTFMProperties fwProperties, final IPlatformTools tools)
    {
        // The generator receives the firmware directory itself instead of a buffer writer. The
        // firmware tools are an empty anonymous IHALFirmwareTools.
        super(fwDirectory, fwProperties, new IHALFirmwareTools() {},
              new GekkoGenericFwTFMSettingsGenerator(platformProperties, fwProperties, fwDirectory, settingsAjuster, tools, dataProvider, true));
    }
}

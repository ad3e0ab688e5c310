/*
 * Assembles the Mantis TFM firmware support from three parts: firmware properties read from the
 * firmware directory, the platform tools of the Mantis standard firmware, and a TFM settings
 * generator that writes through the Mantis standard buffer writer. The public constructor builds
 * properties and tools first and hands them to the private one, so the same instances reach both
 * the parent and the generator. The generator's adapt step wraps its settings in
 * FullSettingsDataTFMMuxOverwritter, so reception elements are folded onto the mux entries before
 * the buffer is written.
 */
package fr.m2m.hal.platform.portable.mantis.fw.tfm;

import fr.m2m.hal.fw.properties.GekkoGenericFwTFMProperties;
import fr.m2m.hal.fw.properties.IGekkoGenericFwTFMProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.mantis.fw.standard.MantisFwStandardSupport;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardSettingsBufferWriter;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter.FullSettingsDataTFMMuxOverwritter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * TFM firmware: full-matrix acquisition with 8-bit samples.
 * Reception elements beyond the PA reception count are folded onto the MUX entries in the frame layout, and
 * routed to them through the MUX bank as the standard firmware does.
 */
public class MantisFwTFMSupport extends FirmwareGenericSupport
{
    /**
     * Reuses the Mantis standard firmware's tools, so both firmwares are set up with the same
     * platform tools.
     */
    public static IPlatformTools createPlatformTools(final boolean emulation, final IPlatformProperties platformProperties)
    {
        return MantisFwStandardSupport.createPlatformTools(emulation, platformProperties);
    }

    public static IGekkoGenericFwTFMProperties createFwProperties(final File fwDirectory)
    {
        return new GekkoGenericFwTFMProperties(fwDirectory);
    }

    public MantisFwTFMSupport(final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformProperties platformProperties, final boolean emulation)
    {
        // Delegating to the private constructor lets fwProperties and tools be created once and
        // passed to both the parent and the generator.
        this(fwDirectory, settingsAjuster, dataProvider, platformProperties, createFwProperties(fwDirectory), createPlatformTools(emulation, platformProperties));
    }

    private MantisFwTFMSupport(final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider,
            final IPlatformProperties platformProperties, final IGekkoGenericFwTFMProperties fwProperties, final IPlatformTools tools)
    {
        // The firmware tools are an empty anonymous IHALFirmwareTools. The buffer writer reads its
        // mapping from groups.csv and settings.csv in the firmware directory.
        super(fwDirectory, fwProperties, new IHALFirmwareTools() {},
              new GekkoGenericFwTFMSettingsGenerator(platformProperties, fwProperties, settingsAjuster, tools, dataProvider, false,
                      new MantisFwStandardSettingsBufferWriter(platformProperties, GekkoGenericFwGenericSettingsGenerator.createBufferMapperSupport(
                              new File(fwDirectory, "groups.csv"), new File(fwDirectory, "settings.csv"))))
              {
                  @Override
                  protected IFullSettingsDataGeneric adapt(final IFullSettingsDataGeneric data)
                  {
                      // super.adapt runs first, so the fold applies to the already adapted
                      // settings. The MUX reception maximum is the error limit and the PA
                      // reception maximum is the modulo.
                      return new FullSettingsDataTFMMuxOverwritter(super.adapt(data), platformProperties.getCountOfMUXPAChannelReceptionMax(),
                              platformProperties.getCountOfPAChannelReceptionMax());
                  }
              });
    }
}

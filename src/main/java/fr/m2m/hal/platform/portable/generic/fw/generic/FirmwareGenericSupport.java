/*
 * Holds the three services a platform uses for one firmware (its properties, its tools and its
 * settings generator) in final fields set once by the constructor. Each getter hands back the very
 * object passed in, never a copy, so every caller shares the same instance and sees any state it
 * holds.
 */
package fr.m2m.hal.platform.portable.generic.fw.generic;

import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;

import java.io.File;

/**
 * A firmware of a platform: its directory (fw.properties, groups.csv, settings.csv...), properties, tools and settings generator.
 */
public class FirmwareGenericSupport implements IFirmwareGenericSupport
{
    private final IHALFirmwareProperties fwProperties;
    private final IHALFirmwareTools fwTools;
    private final ISettingsGeneratorPortable settingsGenerator;

    public FirmwareGenericSupport(final File fwRootDir, final IHALFirmwareProperties fwProperties, final IHALFirmwareTools fwTools,
            final ISettingsGeneratorPortable settingsGenerator)
    {
        this.fwProperties = fwProperties;
        this.fwTools = fwTools;
        this.settingsGenerator = settingsGenerator;
    }

    @Override
    public IHALFirmwareProperties getProperties()
    {
        // A null passed to the constructor is returned as is; no argument is checked here.
        return fwProperties;
    }

    @Override
    public IHALFirmwareTools getFwTools()
    {
        return fwTools;
    }

    @Override
    public ISettingsGeneratorPortable getSettingsGenerator()
    {
        return settingsGenerator;
    }
}

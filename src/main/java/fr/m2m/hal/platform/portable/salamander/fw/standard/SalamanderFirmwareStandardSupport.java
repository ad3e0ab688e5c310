/*
 * Builds firmware support for the STANDARD category. It loads firmware properties from two
 * property files in the bundle directory and creates platform tools sized from the platform's PA
 * channel maxima. It passes both to the generic base together with a tools wrapper and a settings
 * generator that reads groups.csv and settings.csv. The static factories are public, so the
 * platform can build properties and tools for acquisition information without building the full
 * support.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.standard.properties.SalamanderFwStandardProperties;
import fr.m2m.hal.platform.portable.salamander.fw.standard.settings.SalamanderFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.salamander.fw.standard.tools.SalamanderFwStandardTools;

import java.io.File;

public class SalamanderFirmwareStandardSupport extends FirmwareGenericSupport {
    /**
     * Passes the total, reception and emission PA channel maxima, in that order.
     */
    public static IPlatformTools createPlatformTools(boolean emulation,
            IPlatformProperties platformProperties) {
        return new GekkoGenericFwStandardPlatformTools(emulation, platformProperties.getCountOfPAChannelMax(),
                platformProperties.getCountOfPAChannelReceptionMax(),
                platformProperties.getCountOfPAChannelEmissionMax());
    }

    public static IGekkoGenericFwStandardProperties createFwProperties(File bundleFwDir) {
        // Loads fw.properties and fw_auto_generated.properties from the same directory; the load
        // method decides how the two combine.
        SalamanderFwStandardProperties fwProperties = new SalamanderFwStandardProperties();
        fwProperties.load(new File(bundleFwDir, "fw.properties"), new File(bundleFwDir, "fw_auto_generated.properties"));
        return fwProperties;
    }

    /**
     * Delegates to the private constructor, so the properties and tools are each created once and
     * the same instances reach both the tools wrapper and the settings generator.
     */
    public SalamanderFirmwareStandardSupport(File bundleFwDir, ISettingsAjuster settingsAjuster, IDataProvider dataProvider,
            IPlatformProperties platformProperties, boolean emulation, ICalibrationManager calibrationManager) {
        this(bundleFwDir, settingsAjuster, dataProvider, platformProperties,
                createFwProperties(bundleFwDir),
                createPlatformTools(emulation, platformProperties), calibrationManager);

    }

    private SalamanderFirmwareStandardSupport(File bundleFwDir, ISettingsAjuster settingsAjuster, IDataProvider dataProvider,
            IPlatformProperties platformProperties,
            IGekkoGenericFwStandardProperties fwProperties,
            IPlatformTools platformTools,
            ICalibrationManager calibrationManager) {
        // The calibration manager goes only to the settings generator, which also receives the
        // settings adjuster, the data provider and the two CSV files.
        super(bundleFwDir,
                fwProperties,
                new SalamanderFwStandardTools(fwProperties, platformTools),
                new SalamanderFwStandardSettingsGenerator(platformProperties, fwProperties,
                        new File(bundleFwDir, "groups.csv"),
                        new File(bundleFwDir, "settings.csv"),
                        settingsAjuster, platformTools, dataProvider, calibrationManager));
    }

}

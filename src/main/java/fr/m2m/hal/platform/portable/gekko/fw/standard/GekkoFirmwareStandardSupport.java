/*
 * Connects the STANDARD firmware category of the Gekko platform to the generic firmware support.
 * The public constructor loads firmware properties from the generated firmware directory and
 * builds platform tools from the platform's channel limits. It then chains to a private
 * constructor, so one properties instance and one tools instance feed both the firmware tools and
 * the settings generator. The two static factories can also be called on their own, which lets
 * acquisition information be computed without building the support.
 */
package fr.m2m.hal.platform.portable.gekko.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.standard.properties.GekkoFwStandardProperties;
import fr.m2m.hal.platform.portable.gekko.fw.standard.settings.GekkoNormalFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.gekko.fw.standard.tools.GekkoFwStandardTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

public class GekkoFirmwareStandardSupport extends FirmwareGenericSupport {
    /**
     * Tool limits come from the platform's maximum channel counts, passed as total, reception and
     * emission, in that order.
     */
    public static IPlatformTools createPlatformTools(final boolean          isEmulationMode,
                                                     final IPlatformProperties platformProperties) {
        return new GekkoGenericFwStandardPlatformTools(isEmulationMode,
                                                       platformProperties.getCountOfPAChannelMax(),
                                                       platformProperties.getCountOfPAChannelReceptionMax(),
                                                       platformProperties.getCountOfPAChannelEmissionMax());
    }

    /**
     * Each call builds a new properties object and reads both files again, so callers that want
     * reuse must cache the result.
     */
    public static IGekkoGenericFwStandardProperties createFwProperties(final File generatedFWRootDir) {
        final GekkoFwStandardProperties fwProperties = new GekkoFwStandardProperties();

        fwProperties.load(new File(generatedFWRootDir, "fw.properties"),
                          new File(generatedFWRootDir, "fw_auto_generated.properties"));

        return fwProperties;
    }

    /**
     * Both factories run inside the this(...) call because Java allows no statements before
     * constructor chaining. The private constructor then receives the objects they built.
     */
    public GekkoFirmwareStandardSupport(File                  generatedFWRootDir,
                                        final ISettingsAjuster  settingsAjuster,
                                        final IDataProvider   dataProvider,
                                        final IPlatformProperties platformProperties,
                                        final boolean             isEmulationMode,
                                        final ICalibrationManager calibrationManager) {
        this(generatedFWRootDir,
             settingsAjuster,
             dataProvider,
             platformProperties,
             createFwProperties(generatedFWRootDir),
             createPlatformTools(isEmulationMode, platformProperties),
             calibrationManager);
    }

    /**
     * The settings generator reads groups.csv and settings.csv from the firmware root. It is the
     * only component given the data provider and the calibration manager.
     */
    private GekkoFirmwareStandardSupport(final File                          fwRootDir,
                                         final ISettingsAjuster                settingsAjuster,
                                         final IDataProvider                 dataProvider,
                                         final IPlatformProperties           platformProperties,
                                         final IGekkoGenericFwStandardProperties fwProperties,
                                         final IPlatformTools                platformTools,
                                         final ICalibrationManager            calibrationManager) {
        super(fwRootDir,
              fwProperties,
              new GekkoFwStandardTools(fwProperties, platformTools),
              new GekkoNormalFwStandardSettingsGenerator(platformProperties,
                                                           fwProperties,
                                                           new File(fwRootDir, "groups.csv"),
                                                           new File(fwRootDir, "settings.csv"),
                                                           settingsAjuster,
                                                           platformTools,
                                                           dataProvider,
                                                           calibrationManager));
    }
}

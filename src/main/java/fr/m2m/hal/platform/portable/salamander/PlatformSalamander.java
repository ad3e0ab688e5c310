/*
 * Adapts the generic first-generation portable platform to this board. It accepts only three MUX
 * layouts and offers STANDARD, TFM and ATFM firmware. Outside emulation, construction opens a
 * data-provider session, resets and configures the K7, waits for it to report ready, and then
 * closes the session. Opening a session retries on generic and FPGA-related error codes by cycling
 * the power-save mode. Factory methods build the data provider, calibration manager and
 * per-category firmware support, while getAcquisitionInformation caches generators, tools and
 * firmware properties for the last category requested.
 */
package fr.m2m.hal.platform.portable.salamander;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.properties.IGekkoGenericFwTFMProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.controller.DataProvider;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.calibration.SalamanderHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.salamander.fw.atfm.SalamanderFwATFMSupport;
import fr.m2m.hal.platform.portable.salamander.fw.standard.SalamanderFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.salamander.fw.tfm.SalamanderFwTFMSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformSalamander extends PlatformGenericGen1 {

    /**
     * Category for which the three cached objects below were built; a different category passed to
     * getAcquisitionInformation clears all three.
     */
    private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
    private IPlatformTools toolsForAcquisitionInfo;
    private IHALFirmwareProperties fwPropertiesForAcquisitionInfo;
    /**
     * Cached generator used by the STANDARD and TFM/TFM_HR branches; the ATFM branch uses the
     * tools and properties fields instead.
     */
    private IAcquisitionInformationGenerator acquisitionInformationGenerator;

    public PlatformSalamander(File fwRoot, File calibrationRootFile, EnumMuxUS us,
            boolean emulationMode, IHCMSystem hcmSystem) {
        super(fwRoot, calibrationRootFile, "Salamander", us, emulationMode,
                new PlatformSalamanderProperties(us, emulationMode), hcmSystem, getFwCategoriesAvailable());

        // The check must follow the super call, so the superclass constructor has already run when
        // an unsupported MUX value is rejected; the rejection still happens before any hardware
        // initialization.
        if ((us != EnumMuxUS.MUX_32x128) && (us != EnumMuxUS.MUX_64x64) && (us != EnumMuxUS.MUX_64x128)) {
            throw new HALInternalException("Invalid MUX US type !");
        }
        // Returns at once in emulation mode; otherwise any hardware failure throws out of the
        // constructor.
        initialization();

    }

    @Override
    public IDataProvider createDataProvider(int platformId, int cpuRevision) {
        return new DataProvider(platformId, cpuRevision);
    }

    /**
     * Versions 3.1.x are accepted from hotfix 13 upward whatever the CPU revision, so 3.1.12 is
     * rejected and 3.1.13 accepted. Any other version is compared by numeric id against a floor
     * chosen from the CPU revision. Revisions 0 to 3 accept every version, revisions 4 and 5 have
     * their own floors, and any other revision value falls to the default floor.
     */
    public boolean isSwVersionIdCompatible(VersionTools.VersionId targetedSWVersionId) {
        if ((targetedSWVersionId.getMajor() == 3) && (targetedSWVersionId.getMinor() == 1)) {
            return targetedSWVersionId.getHotfix() >= 13;
        } else {
            // The minimum SW version depends on the CPU revision
            switch (HwIdentification.get().getCPURevision()) {
                case 1:
                case 2:
                case 3:
                case 0:
                    return true;
                case 4:
                    return targetedSWVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId();
                case 5:
                    return targetedSWVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId();
                default:
                    return targetedSWVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId();
            }
        }
    }

    public EnumPlatform getPlatform() {
        return isEmulationMode() ? EnumPlatform.SALAMANDER_EMU : EnumPlatform.SALAMANDER;
    }

    /**
     * Static because it is evaluated inside the super(...) argument list, before the instance
     * exists.
     */
    private static List<EnumFirmwareCategory> getFwCategoriesAvailable() {
        return Arrays.asList(EnumFirmwareCategory.STANDARD, EnumFirmwareCategory.TFM, EnumFirmwareCategory.ATFM);
    }

    /**
     * Maps each of the three supported categories to a fixed index; TFM_HR and any other category
     * throw.
     */
    @Override
    public int getCategoryIndex(EnumFirmwareCategory firmwareCategory) {
        switch (firmwareCategory) {
            case STANDARD:
                return 2;
            case TFM:
                return 4;
            case ATFM:
                return 1;
            default:
                throw new HALInvalidValueException("Unhandled firmware category: " + firmwareCategory);
        }
    }

    //----------------------------------------------------------------------------------------------------------------------
    // DPC
    //----------------------------------------------------------------------------------------------------------------------

    @Override
    public boolean openSession(int processId, int slot, boolean programFirmware) {
        // The public entry point starts the retry counter at zero.
        return openSession(processId, slot, programFirmware, 0);
    }

    private void dispatchSessionErrorCode(String error) {
    }

    /**
     * Retries recursively: on a generic, FPGA or FPGA-DDR error it cycles the power-save mode and
     * calls itself with initRetryCount + 1. Calls with counts 0 to 20 give 21 attempts in all,
     * that is 20 additional tries, before it returns false. Example: if the third call succeeds,
     * initRetryCount is 2 and the log reports 2 additional tries. Any other error code throws.
     */
    private boolean openSession(int processId, int slot, boolean programFirmware, int initRetryCount) {
        IDataProvider.EDPCSessionError error = getDataProvider().openSession(processId, slot, programFirmware);
        dispatchSessionErrorCode(error.name());

        switch (error) {
            case DPC_Session_NoError:
                if (initRetryCount > 0) {
                    LogSettings.printLn("[FPGA Reinit] FPGA initialization success after " + initRetryCount + " additional try(ies)");
                }
                return true;
            case DPC_Session_GenericError:
            case DPC_Session_FPGA_DDRError:
            case DPC_Session_FPGAError:
                if (initRetryCount < 20) {
                    if (error == IDataProvider.EDPCSessionError.DPC_Session_FPGA_DDRError) {
                        LogSettings.printLn("FPGA-DDR initialization failed (see IMPACT-8546). Try again...");
                    } else {
                        LogSettings.printLn("FPGA initialization failed (see IMPACT-8546). Try again...");
                    }

                    // Switching to PSM_NoUS and back leaves the platform in PSM_None, the mode
                    // initialization sets before its first openSession, for the next attempt.
                    setPowerSaveMode(EnumPowerSaveMode.PSM_NoUS);
                    setPowerSaveMode(EnumPowerSaveMode.PSM_None);

                    return openSession(processId, slot, programFirmware, initRetryCount + 1);
                }

                return false;
            default:
                throw new HALInternalException("Unsupported DPC Session Error Code !");
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // K7 management
    //-----------------------------------------------------------------------------------------------------------

    private void initialization() {

        // Bring-up order: set power mode to None, open a session with process and slot -1 without
        // programming firmware, reset, pause a fixed 1 s, configure, then poll for readiness.
        if (isEmulationMode()) {
            return;
        }

        // Must come before openSession; the finally block below returns to PSM_NoUS.
        setPowerSaveMode(EnumPowerSaveMode.PSM_None);

        if (!openSession(-1, -1, false)) {
            throw new HALInternalException("Fail to initialize K7 (openSession failed)!");
        }

        // Once the session is open, the finally block closes it and returns to PSM_NoUS on success
        // and on every exception. A failed openSession throws before this try, so the mode stays
        // at PSM_None.
        try {
            // reset FPGA ...
            if (!getDataProvider().K7Reset()) {
                throw new HALInternalException("Fail to reset K7!");
            }

            // wait FPGA ...
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Interruption is rethrown unchecked; the finally block still closes the session.
                throw new RuntimeException(e);
            }

            // send firmware...
            if (!getDataProvider().K7Configure()) {
                throw new HALInternalException("Fail to configure K7!");
            }

            // wait k7 to be ready after firmware programing
            long startTime = System.currentTimeMillis();
            // Polls every 100 ms. Once more than 5000 ms have passed, the loop exits without
            // throwing and leaves the decision to the check after it.
            while (!getDataProvider().isK7Ready()) {
                if ((System.currentTimeMillis() - startTime) > 5000) {
                    // Timeout 5s
                    break;
                }

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }

            // Asks again after the loop, so a ready state reached right at the timeout still
            // passes.
            if (!getDataProvider().isK7Ready()) {
                throw new HALInternalException("Fail to configure K7 (timeout) !");
            }
        } finally {
            getDataProvider().closeSession();
            setPowerSaveMode(EnumPowerSaveMode.PSM_NoUS);
        }
    }

    //-----------------------------------------------------------------------------------------------------------
    // FMW FMC DAE management
    //-----------------------------------------------------------------------------------------------------------

    @Override
    public IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider,
            IPlatformProperties prop) {
        // The calibration root comes from the platform default, not from a parameter.
        return new SalamanderHardwareCalibrationManager(dataProvider, prop, getDefaultCalibrationRootFile());
    }

    /**
     * Only STANDARD support receives the calibration manager; TFM and ATFM are built without it.
     */
    @Override
    public IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory firmwareCategory, boolean useEmulation,
            File bundleFwDir, ISettingsAjuster settingsAjuster, IDataProvider dataProvider) {
        IFirmwareGenericSupport fwSupport = null;
        switch (firmwareCategory) {
            case STANDARD:
                fwSupport = new SalamanderFirmwareStandardSupport(bundleFwDir, settingsAjuster, dataProvider,
                        getProperties(), useEmulation, getCalibrationManager());
                break;
            case TFM:
                fwSupport = new SalamanderFwTFMSupport(bundleFwDir, settingsAjuster, dataProvider, getProperties(),
                        useEmulation);
                break;
            case ATFM:
                fwSupport = new SalamanderFwATFMSupport(bundleFwDir, settingsAjuster, dataProvider, getProperties(),
                        useEmulation);
                break;
            default:
                throw new HALInvalidValueException("Firmware category", firmwareCategory.toString());
        }
        return fwSupport;
    }

    /**
     * {@link EnumFirmwareCategory#TFM_HR} is handled like TFM, with the HR flag passed to the acquisition information generator.
     */
    @Override
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory firmwareCategory, IFullSettingsData fullSettings) {
        // Switching categories clears all caches, so alternating between two categories rebuilds
        // them on each call, while repeated calls with one category reuse them.
        if (firmwareCategory != firmwareCategoryForAcquisitionInfo) {
            firmwareCategoryForAcquisitionInfo = firmwareCategory;
            acquisitionInformationGenerator = null;
            fwPropertiesForAcquisitionInfo = null;
            toolsForAcquisitionInfo = null;
        }

        switch (firmwareCategoryForAcquisitionInfo) {
            case STANDARD:
                if (acquisitionInformationGenerator == null) {
                    // The firmware directory is resolved under platformRoot with the
                    // category-specific name. The tools are always built with emulation false,
                    // whatever the platform mode.
                    File bundleFwDir = new File(platformRoot, createFWDirName(firmwareCategory));

                    IGekkoGenericFwStandardProperties fwProperties = SalamanderFirmwareStandardSupport.createFwProperties(bundleFwDir);
                    IPlatformTools tools = SalamanderFirmwareStandardSupport.createPlatformTools(false, getProperties());
                    acquisitionInformationGenerator = new GekkoGenericFwStandardAcquisitionInformationGenerator(getProperties(), fwProperties, tools);
                }
                return acquisitionInformationGenerator.getAcquisitionInformation(fullSettings);
            case ATFM:
                // ATFM caches tools and properties instead of a generator, and calls a static
                // helper on every request.
                if (toolsForAcquisitionInfo == null) {
                    toolsForAcquisitionInfo = SalamanderFwATFMSupport.createPlatformTools(false, getProperties());
                }

                if (fwPropertiesForAcquisitionInfo == null) {
                    fwPropertiesForAcquisitionInfo = SalamanderFwATFMSupport.createFwProperties(new File(platformRoot, createFWDirName(firmwareCategory)));
                }

                return SalamanderFwATFMSupport.getAcquisitionInformation(getProperties(), fwPropertiesForAcquisitionInfo, toolsForAcquisitionInfo, fullSettings);
            case TFM:
            case TFM_HR:
                if (acquisitionInformationGenerator == null) {
                    File bundleFwDir = new File(platformRoot, createFWDirName(firmwareCategory));
                    IGekkoGenericFwTFMProperties fwProperties = SalamanderFwTFMSupport.createFwProperties(bundleFwDir);
                    IPlatformTools platformTools = SalamanderFwTFMSupport.createPlatformTools(false, getProperties());
                    // The HR flag is fixed when the generator is built. Because TFM and TFM_HR are
                    // distinct categories, switching between them clears this cached generator.
                    acquisitionInformationGenerator = new GekkoGenericFwTFMAcquisitionInformationGenerator(getProperties(), fwProperties, platformTools, firmwareCategory == EnumFirmwareCategory.TFM_HR);
                }
                // fullSettings must implement IFullSettingsDataGeneric or the cast throws
                // ClassCastException. The generator receives the derived settings with the
                // emission decimator configuration, not the settings passed in.
                IFullSettingsDataGeneric settingsWithEmissionDecimatorConfiguration = GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettings);
                return acquisitionInformationGenerator.getAcquisitionInformation(settingsWithEmissionDecimatorConfiguration);
            default:
                // Reached for any category outside the four handled, after the caches have already
                // been reset for it.
                throw new HALInternalException("Unknown firmware category");
        }
    }

    @Override
    public FrameBuilderSignalType getFrameBuilderSignalType() {
        // Only ATFM changes the frame builder signal type; every other category defers to the
        // superclass.
        switch (getFirmwareCategory()) {
            case ATFM:
                return FrameBuilderSignalType.Compatibility;
            default:
                return super.getFrameBuilderSignalType();
        }
    }
}

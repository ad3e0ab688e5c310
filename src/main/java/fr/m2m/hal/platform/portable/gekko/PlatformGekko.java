/*
 * Adapts the generic first-generation portable platform to the Gekko hardware. It limits the
 * available firmware categories to STANDARD, TFM and ATFM, maps each one to a numeric index, and
 * builds the category-specific firmware support and the hardware calibration manager on request.
 * Session opening goes through the data provider and retries failed FPGA initialization with a
 * forced reset. Acquisition information is computed without a live firmware support object, from
 * per-category properties and tools that are cached in fields and dropped whenever the requested
 * category changes. Software compatibility depends on the version id and on the CPU revision
 * reported by hardware identification.
 */
package fr.m2m.hal.platform.portable.gekko;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.calibration.GekkoHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.gekko.fw.atfm.GekkoFwATFMSupport;
import fr.m2m.hal.platform.portable.gekko.fw.standard.GekkoFirmwareStandardSupport;
import fr.m2m.hal.platform.portable.gekko.fw.tfm.GekkoNormalFwTFMSupport;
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
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformGekko extends PlatformGenericGen1 {

    /**
     * Category whose cached acquisition objects are held in the three fields below. It is null
     * until the first getAcquisitionInformation call, so that call resets and rebuilds them for
     * any non-null category.
     */
    private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
    /**
     * Shared by the STANDARD and TFM paths, which works because a category change nulls it before
     * either path tests it.
     */
    private IAcquisitionInformationGenerator acquisitionInformationGenerator;
    /**
     * Used only by the ATFM path, which caches firmware properties and tools rather than a
     * generator.
     */
    private IHALFirmwareProperties fwPropertiesForAcquisitionInfo;
    private IPlatformTools toolsForAcquisitionInfo;

    /**
     * The base class is built first, with Gekko normal properties and the three categories, and
     * only then is the MUX type checked. Any value other than MUX_64x64 throws
     * HALInternalException after super has already run.
     */
    public PlatformGekko(File platformRootDir, File calibrationRootDir,
                         EnumMuxUS enumMuxUs, boolean emulationMode, IHCMSystem hcmSystem) {
        super(platformRootDir, calibrationRootDir, "Gekko", enumMuxUs, emulationMode,
              new PlatformGekkoNormalProperties(emulationMode, enumMuxUs), hcmSystem,
              getFwCategoriesAvailable());

        if (enumMuxUs != EnumMuxUS.MUX_64x64) {
            throw new HALInternalException("Invalid MUX US type !");
        }
    }

    /**
     * Version 3.1 is judged by hotfix alone, so 3.1 hotfix 12 is rejected and 3.1 hotfix 13
     * accepted. Every other version is judged against the CPU revision from hardware
     * identification.
     */
    public boolean isSwVersionIdCompatible(VersionTools.VersionId swVersionId) {
        if(swVersionId.getMajor() == 3 && swVersionId.getMinor() == 1) {
            // Hotfix 13 is the minimal compatible one
            return swVersionId.getHotfix() >= 13;
        }
        else {
            // Revisions 0 to 2 accept any version. Revisions 3 and 4 each need an id at least that
            // of their own named version, and any other revision, including a negative one, uses
            // the default threshold.
            switch (HwIdentification.get().getCPURevision()) {
                case 0:
                case 1:
                case 2:
                    return true;

                case 3:
                    return swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId();

                case 4:
                    return swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId();

                default:
                    return swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId();
            }
        }
    }

    @Override
    public IDataProvider createDataProvider(int platformId, int cpuRevision) {
        return new DataProvider(platformId, cpuRevision);
    }

    public EnumPlatform getPlatform() {
        return this.isEmulationMode() ? EnumPlatform.GEKKO_EMU : EnumPlatform.GEKKO;
    }

    /**
     * Passed to the base constructor, so these three are the categories the platform offers, and
     * getCategoryIndex and createGekkoFWSupport handle exactly these.
     */
    private static List<EnumFirmwareCategory> getFwCategoriesAvailable() {
        return Arrays.asList(EnumFirmwareCategory.STANDARD,
                EnumFirmwareCategory.TFM,
                EnumFirmwareCategory.ATFM);
    }

    /**
     * Indices are fixed per category and do not follow list order. Any other category, TFM_HR
     * included, throws HALInvalidValueException.
     */
    @Override
    public int getCategoryIndex(EnumFirmwareCategory firmwareCategory) {
        final int result;

        switch (firmwareCategory) {
        case STANDARD:
            result = 2;
            break;

        case TFM:
            result = 4;
            break;

        case ATFM:
            result = 1;
            break;

        default:
            throw new HALInvalidValueException("Unhandled firmware category: " + firmwareCategory);
        }

        return result;
    }

    /**
     * Starts the retry chain with zero extra attempts, so the caller's forceReset applies only to
     * the first try.
     */
    @Override
    public boolean openSession(final int processId,
                               final int slot,
                               final boolean forceReset) {
        return openSession(processId,
                           slot,
                           forceReset,
                           0);
    }

    private void dispatchSessionErrorCode(final String errorCode) {
        /* Does nothing */
    }

    /**
     * Retries recursively: each failed FPGA-related attempt calls itself with the count plus one.
     * Counts 0 through 20 are tried, so at most 21 attempts are made. If all of them fail, the
     * call with count 20 returns false and that result propagates back up.
     */
    private boolean openSession(final int processId,
                                final int slot,
                                final boolean forceReset,
                                final int initRetryCount) {
        final IDataProvider.EDPCSessionError error = this.getDataProvider().openSession(processId,
                                                                                        slot,
                                                                                        forceReset);

        this.dispatchSessionErrorCode(error.name());

        switch (error) {
        case DPC_Session_NoError : {
            // Logs only when success came on a retry, reporting the number of extra attempts.
            if (initRetryCount > 0) {
                LogSettings.printLn("[FPGA Reinit] FPGA initialization success after " + initRetryCount + " additional try(ies)");
            }
            return true;
        }

        // Generic and plain FPGA errors fall through to the DDR branch, so all three are retried
        // the same way and differ only in the log message.
        case DPC_Session_GenericError : {
            /* Intentional fallthrough */
        }

        case DPC_Session_FPGAError : {
            /* Intentional fallthrough */
        }

        case DPC_Session_FPGA_DDRError : {
            if (initRetryCount < 20 ) {
                if ( error == IDataProvider.EDPCSessionError.DPC_Session_FPGA_DDRError ) {
                    LogSettings.printLn("FPGA-DDR initialization failed (see IMPACT-8546). Try again...");
                } else {
                    LogSettings.printLn("FPGA initialization failed (see IMPACT-8546). Try again...");
                }

                // Every retry forces a reset, whatever the caller passed for the first attempt.
                return this.openSession(processId,
                                        slot,
                                        true,
                                        initRetryCount + 1);
            } else {
                return false;
            }
        }

        // Any other error code throws instead of returning false, so callers see false only after
        // the retries run out.
        default : {
            throw new HALInternalException("Unsupported DPC Session Error Code !");
        }
        }
    }

    @Override
    public IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider,
                                                                                IPlatformProperties properties) {
        // The calibration root is this platform's default calibration root file, not anything read
        // from the properties argument.
        return new GekkoHardwareCalibrationManager(dataProvider,
                                                   properties,
                                                   this.getDefaultCalibrationRootFile());
    }

    /**
     * Builds a new support object on each call. Only STANDARD receives the calibration manager,
     * while TFM and ATFM get the same arguments without it. The emulation flag is taken from the
     * argument, not from this platform, and a null category throws NullPointerException at the
     * switch.
     */
    @Override
    public IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory firmwareCategory,
                                                        boolean isEmulationMode,
                                                        File generatedFWRootDir,
                                                        ISettingsAjuster settingsAjuster,
                                                        IDataProvider dataProvider) {
        IFirmwareGenericSupport support = null;

        switch (firmwareCategory) {
        case STANDARD: {
            support = new GekkoFirmwareStandardSupport(generatedFWRootDir,
                                                       settingsAjuster,
                                                       dataProvider,
                                                       this.getProperties(),
                                                       isEmulationMode,
                                                           this.getCalibrationManager());
            break;
        }

        case TFM: {
            support = new GekkoNormalFwTFMSupport(generatedFWRootDir,
                                                  settingsAjuster,
                                                  dataProvider,
                                                  this.getProperties(),
                                                  isEmulationMode);
            break;
        }

        case ATFM: {
            support = new GekkoFwATFMSupport(generatedFWRootDir,
                                             settingsAjuster,
                                             dataProvider,
                                             this.getProperties(),
                                             isEmulationMode);
            break;
        }

        default : {
            throw new HALInvalidValueException("Firmware category", firmwareCategory.toString());
        }
        }

        return support;
    }

    /**
     * Cached objects are rebuilt only when the category differs from the previous call. For
     * example, STANDARD followed by STANDARD reuses the generator, while STANDARD followed by TFM
     * clears all three caches and builds a TFM generator. Every path creates its tools with
     * emulation set to false, whatever this platform's mode.
     */
    @Override
    public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory firmwareCategory,
                                                             IFullSettingsData fullSettingsData) {
        if (firmwareCategory != firmwareCategoryForAcquisitionInfo) {
            this.firmwareCategoryForAcquisitionInfo = firmwareCategory;
            this.acquisitionInformationGenerator = null;
            this.fwPropertiesForAcquisitionInfo = null;
            this.toolsForAcquisitionInfo = null;
        }

        // Switches on the stored field, which equals firmwareCategory after the reset above. A
        // null category throws NullPointerException here.
        switch (firmwareCategoryForAcquisitionInfo) {
        // ATFM keeps tools and firmware properties in separate caches and calls a static method
        // each time instead of holding a generator.
        case ATFM: {
            if (this.toolsForAcquisitionInfo == null) {
                this.toolsForAcquisitionInfo = GekkoFwATFMSupport.createPlatformTools(false, this.getProperties());
            }

            if (this.fwPropertiesForAcquisitionInfo == null){
                // Firmware properties are read from the category's directory under the platform
                // root.
                this.fwPropertiesForAcquisitionInfo = GekkoFwATFMSupport.createFwProperties(new File(this.platformRoot,
                                                                                                     this.createFWDirName(firmwareCategory)));
            }

            return GekkoFwATFMSupport.getAcquisitionInformation(this.getProperties(),
                                                                this.fwPropertiesForAcquisitionInfo,
                                                                this.toolsForAcquisitionInfo,
                                                                fullSettingsData);
        }

        case STANDARD: {
            // Properties and tools come from the same static factories that the STANDARD support
            // uses, so acquisition information needs no full support object.
            if (acquisitionInformationGenerator == null) {
                final File                                fwDirectory = new File(this.platformRoot,  this.createFWDirName(firmwareCategory));
                final IGekkoGenericFwStandardProperties   fwProperties = GekkoFirmwareStandardSupport.createFwProperties(fwDirectory);
                final IPlatformTools                      tools        = GekkoFirmwareStandardSupport.createPlatformTools(false, this.getProperties());

                this.acquisitionInformationGenerator = new GekkoGenericFwStandardAcquisitionInformationGenerator(this.getProperties(),
                                                                                                                 fwProperties,
                                                                                                                 tools);
            }

            return this.acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsData);
        }

            // TFM and TFM_HR share one generator class, with the flag set only for TFM_HR.
            // Switching between the two still rebuilds the generator, because they are different
            // categories.
            case TFM:
            case TFM_HR: {
                if (this.acquisitionInformationGenerator == null) {
                    final File                                     fwDirectory = new File(this.platformRoot, this.createFWDirName(firmwareCategory));
                    final IPlatformTools                           tools = GekkoNormalFwTFMSupport.createPlatformTools(false, this.getProperties());

                    this.acquisitionInformationGenerator = new GekkoGenericFwTFMAcquisitionInformationGenerator(this.getProperties(),
                                                                                                                GekkoNormalFwTFMSupport.createFwProperties(fwDirectory),
                                                                                                                tools,
                                                                                                                firmwareCategory == EnumFirmwareCategory.TFM_HR);
                }

                // Settings are first rebuilt with an emission decimator. The cast requires
                // fullSettingsData to implement IFullSettingsDataGeneric, otherwise it throws
                // ClassCastException.
                return this.acquisitionInformationGenerator.getAcquisitionInformation(GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator(
                                                                                            (IFullSettingsDataGeneric) fullSettingsData));
            }

            // Any category other than ATFM, STANDARD, TFM and TFM_HR throws HALInternalException.
            default : {
                throw new HALInternalException("Unknown firmware category");
            }
        }
    }

    /**
     * Only ATFM forces the Compatibility signal type. The category read here is the platform's
     * current firmware category, not the one cached for acquisition information.
     */
    @Override
    public FrameBuilderSignalType getFrameBuilderSignalType() {
        switch (this.getFirmwareCategory())
        {
            case ATFM:
                return FrameBuilderSignalType.Compatibility;
            default :
                return super.getFrameBuilderSignalType();
        }
    }
}

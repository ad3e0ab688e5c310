/*
 * Drives one acquisition platform. It opens a hardware or emulated session through a data
 * provider, selects and opens one firmware category, and forwards settings to that firmware's
 * generator. During acquisition, frame buffers travel from a ring buffer through extractors and
 * FIFO pools to display, processing and an SSD writer. The expected order is selectFirmware,
 * openFirmware, configure, then start, pause or resume and stop, then saveAcquisitionFile or
 * deleteAcquisitionFile, and finally closeFirmware and unselectFirmware. A settings major/minor id
 * pair stamped into frame headers lets the lock methods drop frames built with an older major id.
 * Subclasses supply the data provider, calibration manager, firmware support and emulation
 * control.
 */
package fr.m2m.hal.platform.portable.generic;

import com.sun.jna.platform.win32.Kernel32;
import com.sun.jna.platform.win32.WinNT;

import fr.cea.impact.core.KeyboardShortcuts;
import fr.cea.impact.core.LogSettings;
import fr.cea.impact.core.MapKey2;
import fr.cea.impact.core.utils.io.ByteBufferTools;
import fr.cea.impact.core.utils.maths.MathUtil;
import fr.hcm.client.IHCMSystem;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.EAcquisitionStatus;
import fr.m2m.hal.IAcquisitionEngine;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.IAutoStopCondition;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.IHAL;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.CaptureFrameInfo;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALFlashAccessException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALOpenSessionException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.fw.properties.IHALFirmwareProperties;
import fr.m2m.hal.fw.tools.IHALFirmwareTools;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.APlatformGeneric;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.IPlatformConnection;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameLocker;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FramePool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.FrameProcessor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HALOutOfMemoryException;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.HealthMonitor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.IFrameGeneratorPool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.IFramePool;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBuffer;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBufferLosslessExtractor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.RingBufferVisuExtractor;
import fr.m2m.hal.platform.portable.generic.acquisitionEngine.SSDWriter;
import fr.m2m.hal.platform.portable.generic.calibration.CalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderLogWrapper;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.lowlevel.NativeMethods;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Acts as its own settings generator, acquisition engine, settings adjuster and buffer provider,
 * so getSettingsGenerator and getAcquisitionEngine both return this instance. Engine state lives
 * in plain fields; only internalStop is synchronized.
 */
public abstract class PlatformGekkoGeneric extends APlatformGeneric
        implements ISettingsAjuster,
        IPlatformAcquisitionEngine,
        ISettingsGeneratorPortable,
        IPlatformBufferProvider {
    private IHCMSystem hcmSystem;
    private final IDataProvider dataProvider;
    private final IHardwareCalibrationManagerExtended hardwareCalibrationManager;
    private final ICalibrationManager calibrationManager;
    public final File platformRoot;
    /**
     * Support object of the selected firmware category. Null means no firmware is selected; most
     * settings and frame methods throw or cannot work until selectFirmware sets it.
     */
    public IFirmwareGenericSupport currentFirwmareSupport;
    private EnumFirmwareCategory firmwareCategory;

    private static final String PLATFORM_PROPERTIES_FILENAME = "platform.properties";
    private final PlatformGekkoGenericProperties properties;
    private static final String PLATFORM_CALIBRATION_ROOT = "Calibration";
    private final File defaultCalibrationRootFile;
    /**
     * Flash slot of the selected firmware, looked up in selectFirmware and passed to openSession
     * by openFirmware; -1 while nothing is selected.
     */
    private int slotIdx = -1;
    /**
     * Guards openFirmware and closeFirmware against double calls; isFirmwareOpened reports the
     * provider's session state instead of this flag.
     */
    private boolean firmwareOpened = false;
    private final boolean useEmulation;
    private final EnumMuxUS enumMuxUS;
    private final Map<EnumFirmwareCategory, IFirmwareGenericSupport> fwSupportMap = new HashMap<>();
    /**
     * Categories whose calibration was already checked against the settings generator, so
     * openFirmware runs that check once per category for this instance.
     */
    private final Map<EnumFirmwareCategory, Boolean> fwSupportCheckMap = new HashMap<>();

    /**
     * Static, so shared by every instance in the process. Only the first successful openFirmware
     * asks the session to program the firmware; later openings pass false.
     */
    private static boolean forceReprogrammation = true;

    /**
     * Direct exchange buffer holding getCountOfCoderMax ints in native order, reused by every
     * coder read and write, so concurrent coder calls share it.
     */
    private ByteBuffer coderValueBB = null;
    /**
     * Scratch array for setCoderValue, allocated on first use with one entry per coder.
     */
    private int[] coderValues = null;
    private final PlatformGekkoGenericFrameServices frameServices;

    private final RingBuffer losslessRingBuffer;
    private final FrameProcessPool frameProcessPool;
    private final FrameProcessor frameProcessor;

    private final SSDWriter ssdWriter;
    private final RingBufferVisuExtractor ringBufferVisuExtractor;
    private final RingBufferLosslessExtractor ringBufferLosslessExtractor;
    private HealthMonitor healthMonitor;

    /**
     * Processed lossless frames waiting to be popped by lockLosslessFrame; while recording
     * unpaused or in visualization with lossless, lockVisualizationData also peeks its last frame.
     */
    private final IFramePool losslessStreamFrameProcessed = new FramePool();
    /**
     * Frames marked for recording by unlockLosslessFrame; this pool is handed to the SSD writer in
     * the constructor.
     */
    private final IFramePool losslessStreamFrameToWrite = new FramePool();
    /**
     * Raw lossless frames, given to the lossless extractor and to the frame process pool;
     * internalStop waits for it to empty before stopping processing.
     */
    private final IFramePool losslessStreamFrameUnprocessed = new FramePool();
    public final IFrameGeneratorPool frameGeneratorPool;

    /**
     * Null while no acquisition is active. A stop in a recording mode keeps the mode set so the
     * file can still be saved, deleted or continued; closeAcquisitionStream or a stop in a
     * visualization mode clears it.
     */
    private EAcquisitionMode acquisitionMode = null;
    private boolean acquisitionPaused = false;
    private boolean visualizationFrameReadLocked;
    private IFrameInfo visualizationFrameInfo;
    private IFrameExtractor visualizationFrameExtractor;
    private int visualizationFrameId;

    /**
     * True when the locked display buffer belongs to this engine and must go back to the generator
     * pool on unlock; false when the buffer was only peeked from the processed pool.
     */
    private boolean visualizationFrameMustBeReleased;
    private FrameLocker visualizationFrameLocker;

    private boolean losslessFrameReadLocked;
    /**
     * Set by markLosslessLockedFrameIdToRecording and reset on each lock. On unlock it decides
     * whether the buffer goes to the writer FIFO or back to the generator pool.
     */
    private boolean losslessLockedFrameMarked;
    private int losslessFrameId;
    private IFrameInfo losslessFrameInfo;
    /**
     * Frame info of the running recording. It is kept after the lossless context is cleared so
     * that saveAcquisitionFile can still finalize the peak files.
     */
    private IFrameInfo recordingFrameInfo;
    private IFrameExtractor losslessFrameExtractor;
    /**
     * Set by every stop, manual or automatic. While it is set, pause, resume and further stops
     * return at once; start clears it.
     */
    private boolean recordStoppedAutomatically = false;
    private IAutoStopCondition autoStopCondition;
    /**
     * One-shot flags set after an external coder event has already paused or resumed the engine.
     * They make the caller's echoing pause() or resume() return once without acting.
     */
    private boolean externalEventPause = false;
    private boolean externalEventResume = false;
    private boolean externalAcquisitionEventEnabled = false;

    /**
     * Reused Frame wrappers handed out by the lock methods; each lock swaps their buffer, so a
     * returned frame is only valid until the matching unlock.
     */
    private final Frame frameVisualizationLocked = new Frame();
    private final Frame frameLosslessLocked = new Frame();
    /**
     * Number of frames marked for recording since a fresh start. A RECORDING_SNAPSHOT acquisition
     * autostops on the next lossless lock once this is above zero.
     */
    private int frameToRecordingCount;
    /**
     * Settings ids stamped into frames. Both start at -1, so the first configure gives 0.0. A new
     * major id makes the lock methods reject frames whose header still carries the old one.
     */
    private short currentSettingsMajorId = -1;
    private short currentSettingsMinorId = -1;
    /**
     * True from a fresh recording start until the first marked frame in RECORDING or
     * RECORDING_PAUSED creates the per salvo/data peak files.
     */
    private boolean buildPeakRecordingFiles;
    /**
     * Temporary peak file for each (salvo, data) pair; the next map holds a reusable buffer per
     * pair, sized for one frame's peak records.
     */
    private final Map<MapKey2<Integer, Integer>, File> peakRecordingFileMap = new HashMap<>();
    private final Map<MapKey2<Integer, Integer>, ByteBuffer> peakRecordingBufferMap = new HashMap<>();

    /**
     * Builds the data provider and loads platform properties, using a temporary session when not
     * emulating. It then creates calibration, the HPDP context and the frame pipeline objects,
     * registers one firmware support per category, and installs debug keyboard shortcuts.
     */
    public PlatformGekkoGeneric(final File rootDirectory,
                                final File defaultRootDirectory,
                                final String platformDirName,
                                final EnumMuxUS enumMuxUS,
                                final boolean useEmulation,
                                final PlatformGekkoGenericProperties properties,
                                final IHCMSystem hcmSystem,
                                final List<EnumFirmwareCategory> firmwareCategories) {
        super(rootDirectory, defaultRootDirectory);
        this.hcmSystem = hcmSystem;
        this.useEmulation = useEmulation;
        this.enumMuxUS = enumMuxUS;

        // Platform id and CPU revision are only passed to the subclass's createDataProvider.
        final int platformId = HwIdentification.get().getPlatformId();
        final int cpuRevision = HwIdentification.get().getCPURevision();

        frameServices = new PlatformGekkoGenericFrameServices();
        dataProvider = new DataProviderLogWrapper(createDataProvider(platformId, cpuRevision));
        platformRoot = new File(rootDirectory, platformDirName);
        defaultCalibrationRootFile = new File(platformRoot, PLATFORM_CALIBRATION_ROOT);
        this.properties = properties;
        // Power saving is turned off through the system before the first session is opened.
        setPowerSaveMode(EnumPowerSaveMode.PSM_None);

        // Loading properties reads per-slot flash version and timestamp through the data provider,
        // which on hardware needs an open session. The session opened here with process id -1 and
        // slot -1 is closed right after the load.
        if (!useEmulation) {
            if (!openSession(-1, -1, false)) { //For opening session without emulation
                throw new HALOpenSessionException();
            }
        }
        final FlashDescriptor.IFlashDescriptorService flashDescriptorService = new FlashDescriptor.IFlashDescriptorService() {
            @Override
            public int getFlashVersion(final int slot) {
                return getDataProvider().getFlashVersion(slot);
            }

            @Override
            public int getFlashTimestamp(final int slot) {
                return getDataProvider().getFlashTimestamp(slot);
            }
        };

        this.properties.load(new File(platformRoot, PLATFORM_PROPERTIES_FILENAME), flashDescriptorService, useEmulation);
        if (!useEmulation) {
            closeSession(); //For closing session without emulation
        }

        // Calibration is created only after the properties are loaded, because the calibration
        // manager receives them.
        hardwareCalibrationManager = createHardwareCalibrationManager(dataProvider, properties);
        calibrationManager = new CalibrationManager(hardwareCalibrationManager);
        // Sized from the loaded properties: for example, 5 coders give a 20-byte buffer. Native
        // order matches what the native side reads and writes.
        coderValueBB = ByteBuffer.allocateDirect(getProperties().getCountOfCoderMax() * Integer.BYTES);
        coderValueBB.order(ByteOrder.nativeOrder());

        // HPDP is initialized before the processing objects that use it are created; dispose pairs
        // this with HPDP_Terminate.
        HighPerformanceDataProcessing.HPDP_Initialize();
        // The health monitor is given all three lossless pools, and the generator pool is built on
        // it. checkAcquisitionStatus later asks it for memory overload.
        healthMonitor = new HealthMonitor(losslessStreamFrameUnprocessed, losslessStreamFrameProcessed, losslessStreamFrameToWrite, getHCMSystem(), properties);
        frameGeneratorPool = new FrameGeneratorPool(healthMonitor);
        ssdWriter = new SSDWriter(losslessStreamFrameToWrite, frameGeneratorPool, this);

        // Resolves TFM or ATFM properties on every call by looking up the registered firmware
        // support of that category, so the answer follows the supports registered below.
        final IGeneralPlatformProperties generalProperties = new IGeneralPlatformProperties() {
            @Override
            public ITFMPlatformProperties getTFMPlatformProperties() {
                return getFirmwareProperties(EnumFirmwareCategory.TFM).asFwTFMProperties();
            }

            @Override
            public IATFMPlatformProperties getAtfmPlatformProperties() {
                return getFirmwareProperties(EnumFirmwareCategory.ATFM).asFwATFMProperties();
            }
        };

        losslessRingBuffer = new RingBuffer(getDataProvider(), this, generalProperties);

        // Pipeline wiring: the lossless extractor feeds the unprocessed pool from the ring buffer.
        // The process pool is given the unprocessed and processed pools, while the visualization
        // extractor feeds the frame locker used for display.
        frameProcessPool = new FrameProcessPool(frameGeneratorPool, losslessStreamFrameUnprocessed, losslessStreamFrameProcessed, generalProperties);
        frameProcessor = new FrameProcessor(frameGeneratorPool, generalProperties);
        visualizationFrameLocker = new FrameLocker(frameGeneratorPool);
        ringBufferVisuExtractor = new RingBufferVisuExtractor(frameGeneratorPool, losslessRingBuffer, visualizationFrameLocker);
        ringBufferLosslessExtractor = new RingBufferLosslessExtractor(frameGeneratorPool, losslessRingBuffer, losslessStreamFrameUnprocessed, healthMonitor);

        // Each category gets its own directory under platformRoot, named FW plus the category
        // name. A category listed twice throws after its second support object was created but
        // before that object is stored.
        for (final EnumFirmwareCategory category : firmwareCategories) {
            final IFirmwareGenericSupport fwSupport = createGekkoFWSupport(category, useEmulation,
                    new File(platformRoot, createFWDirName(category)), this, dataProvider);
            if (fwSupportMap.containsKey(category)) {
                throw new HALInternalException("FW Category duplicated !");
            }
            fwSupportMap.put(category, fwSupport);
        }

        // Debug shortcuts. The three booleans and the key code are passed to KeyboardShortcuts
        // unchanged.
        KeyboardShortcuts.addKeyboardShorcut("HALPP - export FramePool Stats", true, true, true, KeyEvent.VK_V, new Runnable() {

            @Override
            public void run() {
                logFramePoolStats();
            }
        }, true);
        KeyboardShortcuts.addKeyboardShorcut("HALPP - Update Settings/Groups mapping", true, true, true, KeyEvent.VK_S, new Runnable() {

            @Override
            public void run() {
                updateSettingsMapping();
            }
        });
        KeyboardShortcuts.addKeyboardShorcut("Export HDPD Context", true, true, false, KeyEvent.VK_H, new Runnable() {

            @Override
            public void run() {
                // The export directory is built from the GEK_APP_HOME environment variable.
                final String exportDir = System.getenv("GEK_APP_HOME") + "\\log\\runtime\\HAL\\";

                // Before exporting, files whose name starts with HPDP_ are deleted from the export
                // directory. IO failures are printed and the export of both processing contexts
                // still runs.
                try (Stream<Path> stream = Files.list(Paths.get(exportDir))) {

                    stream.filter(f -> !Files.isDirectory(f))
                            .forEach(f -> {
                                try {
                                    final String fileName = f.getFileName().toString();
                                    LogSettings.printLn(fileName);
                                    if (fileName.startsWith("HPDP_")) {
                                        LogSettings.printLn("Delete <" + f.getFileName() + "> file");
                                        Files.delete(f);
                                    }
                                } catch (IOException e) {

                                    e.printStackTrace();
                                }
                            });

                } catch (IOException e1) {

                    e1.printStackTrace();
                }

                frameProcessPool.exportContext(exportDir, "Pool");
                frameProcessor.exportContext(exportDir, "Display");
            }
        });

        KeyboardShortcuts.addKeyboardShorcut("DP - Start Coder Time", true, true, false, KeyEvent.VK_T, new Runnable() {
            @Override
            public void run() {
                getDataProvider().startStopTimer(true);
            }
        });
        KeyboardShortcuts.addKeyboardShorcut("DP - Stop Coder Time", true, true, true, KeyEvent.VK_T, new Runnable() {
            @Override
            public void run() {
                getDataProvider().startStopTimer(false);
            }
        });


    }

    public String getSN() {
        return getHCMSystem().getSystemName();
    }

    /**
     * Prints the size of each lossless FIFO pool; also bound to a keyboard shortcut.
     */
    public void logFramePoolStats() {
        LogSettings.printLn("FramePool losslessStreamFrameProcessed size = " + losslessStreamFrameProcessed.size());
        LogSettings.printLn("FramePool losslessStreamFrameToWrite size = " + losslessStreamFrameToWrite.size());
        LogSettings.printLn("FramePool losslessStreamFrameUnprocessed size = " + losslessStreamFrameUnprocessed.size());
    }

    /**
     * Caps the frame count in the health monitor; resetFifoMaxFrameCount below restores the
     * monitor's default.
     */
    @Override
    public void setFifoMaxFrameCount(int targetValue) {
        healthMonitor.setMaxFrameCount(targetValue);
    }

    @Override
    public void resetFifoMaxFrameCount() {
        healthMonitor.resetMaxFrameCount();
    }

    public int getFrameToBeRecordedCount() {
        return losslessStreamFrameToWrite.size();
    }

    public int getLosslessFrameProcessedCount() {
        return losslessStreamFrameProcessed.size();
    }

    public int getLosslessFrameUnProcessedCount() {
        return losslessStreamFrameUnprocessed.size();
    }

    /**
     * Reads the acquisition timer straight from the data provider.
     */
    public int getHardwareTimestamp() {
        return dataProvider.timerAcquisition();
    }

    public boolean isFirmwareAvailable(final EnumFirmwareCategory category) {
        return fwSupportMap.containsKey(category);
    }

    /**
     * Uses Map.get on the registered supports, so a category not given to the constructor leads to
     * a NullPointerException; isFirmwareAvailable tells which categories exist.
     */
    public IHALFirmwareProperties getFirmwareProperties(final EnumFirmwareCategory category) {
        return fwSupportMap.get(category).getProperties();
    }

    public IHALFirmwareTools getFirmwareTools(final EnumFirmwareCategory category) {
        return fwSupportMap.get(category).getFwTools();
    }

    /**
     * Times the system's power mode request and logs the duration tagged with the mode name;
     * returns the system's result.
     */
    public boolean setPowerSaveMode(EnumPowerSaveMode powerSaveMode) {
        LogSettings.chrono.start();

        boolean result = getHCMSystem().setPowerSaveMode(powerSaveMode);
        LogSettings.chrono.stop();
        LogSettings.printLn(LogSettings.chrono.getDeltaMsStr("[POWER SAVE MODE][" + powerSaveMode.name() + "]"));
        return result;
    }

    public abstract IHardwareCalibrationManagerExtended createHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties);

    public abstract IDataProvider createDataProvider(int platformId, int cpuRevision);

    public File getDefaultCalibrationRootFile() {
        return defaultCalibrationRootFile;
    }

    public IHCMSystem getHCMSystem() {
        return hcmSystem;
    }

    public IHardwareCalibrationManager getHardwareCalibrationManager() {
        return hardwareCalibrationManager;
    }

    public IDataProvider getDataProvider() {
        return dataProvider;
    }

    public final boolean isEmulationMode() {
        return useEmulation;
    }

    public final EnumMuxUS getMuxUS() {
        return enumMuxUS;
    }

    public abstract IFirmwareGenericSupport createGekkoFWSupport(final EnumFirmwareCategory category, final boolean useEmulation, final File fwDirectory, final ISettingsAjuster settingsAjuster, final IDataProvider dataProvider);

    /**
     * Only one firmware may be selected at a time. The slot is looked up from the subclass's
     * category index plus the firmware version and timestamp. Any failure, including an
     * unsupported category, resets the selection before rethrowing.
     */
    public void selectFirmware(final EnumFirmwareCategory firmwareCategory) {
        if (currentFirwmareSupport != null) {
            throw new HALException("Close previous firwmare before !");
        }
        try {
            currentFirwmareSupport = fwSupportMap.get(firmwareCategory);
            if (currentFirwmareSupport == null) {
                throw new HALException("Firwmare category <" + firmwareCategory + "> not supported !");
            }
            this.firmwareCategory = firmwareCategory;
            slotIdx = properties.getFirmwareAvailableInfo().getSlot(getCategoryIndex(firmwareCategory), currentFirwmareSupport.getProperties().getFwVersion(), currentFirwmareSupport.getProperties().getFwTimestamp());
        } catch (Throwable e) {
            currentFirwmareSupport = null;
            this.firmwareCategory = null;
            slotIdx = -1;
            throw e;
        }
    }

    public abstract int getCategoryIndex(final EnumFirmwareCategory firmwareCategory);

    /**
     * Succeeds only when the provider returns DPC_Session_NoError; any other error value gives
     * false.
     */
    public boolean openSession(int processId, final int slot, final boolean programFirmware) {
        final IDataProvider.EDPCSessionError sessionError = getDataProvider().openSession(processId, slot, programFirmware);
        return sessionError == IDataProvider.EDPCSessionError.DPC_Session_NoError;
    }

    public boolean closeSession() {
        return getDataProvider().closeSession();
    }

    public abstract void startEmulation();

    public abstract void stopEmulation();

    /**
     * Needs a prior selectFirmware, which supplies slotIdx and firmwareCategory. It starts
     * emulation, waits 100 ms, then opens the session on the selected slot. In emulation mode the
     * current process id is passed; on hardware it passes -1.
     */
    public void openFirmware() {
        if (firmwareOpened) {
            throw new HALException("Firmware already opened !");
        }
        // PeriodBegin(2) is paired with PeriodEnd(2) on the failure path below and in
        // closeFirmware.
        NativeMethods.PeriodBegin(2);
        startEmulation();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }

        int processId = -1;
        if (useEmulation) {
            processId = Kernel32.INSTANCE.GetCurrentProcessId();
        }

        // When the session cannot open, emulation is stopped and the period ended before throwing,
        // so openFirmware can be called again.
        if (!openSession(processId, slotIdx, forceReprogrammation)) {
            stopEmulation();
            NativeMethods.PeriodEnd(2);
            throw new HALOpenSessionException();
        }
        //Reprogramming is only forced on the first opening
        forceReprogrammation = false;

        // The calibration manager is initialized once for its lifetime; a failed initialize throws
        // HALFlashAccessException.
        if (!getHardwareCalibrationManager().hasBeenInitialized()) {
            if (!getHardwareCalibrationManager().initialize()) {
                throw new HALFlashAccessException();
            }
            LogSettings.printLn("\n" + getHardwareCalibrationManager().toString());
        }

        // Calibration is checked against the settings generator once per firmware category; later
        // openings of the same category skip it.
        if (!fwSupportCheckMap.containsKey(firmwareCategory)) {
            getHardwareCalibrationManager().checkCalibration(getSettingsGenerator());
            fwSupportCheckMap.put(firmwareCategory, true);
        }
        firmwareOpened = true;
    }

    /**
     * Launches an external process and returns once the process has signaled that it is ready.
     * The current pid and the name of a synchronization event are passed as first command line arguments;
     * the process must set that event when it is ready.
     */
    public Process launchProcessWithSynchro(final String processPath, final String[] args, final String synchroName, final int timeoutMs) {
        // The event name combines the synchro name, this process id and the current time in
        // milliseconds, so two launches get different events.
        int pid = Kernel32.INSTANCE.GetCurrentProcessId();
        String eventName = "CaptureProcessSynchro_" + synchroName + "_ParentPID_" + pid + "_" + System.currentTimeMillis();

        // Creates a manual-reset event that starts unsignaled; the child process signals it when
        // ready.
        WinNT.HANDLE handle = Kernel32.INSTANCE.CreateEvent(null, true, false, eventName);

        // The child receives the parent pid and the event name as its first two arguments, then
        // any extra args in order.
        final ProcessBuilder processBuilder = new ProcessBuilder(processPath, "" + pid, eventName);
        if (args != null) {
            for (String a : args) {
                processBuilder.command().add(a);
            }
        }
        processBuilder.inheritIO();
        Process process = null;
        try {
            process = processBuilder.start();
        } catch (IOException e) {
            Kernel32.INSTANCE.CloseHandle(handle);
            throw new HALInternalException("Fail to launch <" + processPath + "> { Check if an antivirus is not blocking the emulator - See IMPACT-16527 } ", e);
        }

        // Blocks for at most timeoutMs. The handle is closed whatever the outcome, and the child
        // is destroyed unless it signaled in time.
        int status = Kernel32.INSTANCE.WaitForSingleObject(handle, timeoutMs);
        Kernel32.INSTANCE.CloseHandle(handle);
        if (status != 0x00000000) {
            process.destroy();
        }

        switch (status) {
            case 0x00000000: //WAIT_OBJECT_0
                return process;
            case 0x00000102: //WAIT_TIMEOUT
                throw new HALInternalException("Fail to launch <" + processPath + ">; Ready timeout reached ! { Check if an antivirus is not blocking the emulator - See IMPACT-16527 }");
            default:
                throw new HALInternalException("Fail to launch <" + processPath + ">; Synchro error ! { Check if an antivirus is not blocking the emulator - See IMPACT-16527 }");
        }
    }

    public boolean isFirmwareSelected() {
        return currentFirwmareSupport != null;
    }

    /**
     * Reports the provider's session state, not the firmwareOpened flag.
     */
    public boolean isFirmwareOpened() {
        return dataProvider != null && dataProvider.isSessionOpened();
    }

    public EnumFirmwareCategory getFirmwareCategory() {
        return firmwareCategory;
    }

    /**
     * Undoes openFirmware in reverse order: session, then emulation, then the timer period.
     */
    public void closeFirmware() {
        if (!firmwareOpened) {
            throw new HALException("Firmware not opened !");
        }
        dataProvider.closeSession();
        stopEmulation();
        firmwareOpened = false;
        NativeMethods.PeriodEnd(2);
    }

    /**
     * Does not check for an open firmware; selectFirmware needs this call before another category
     * can be chosen.
     */
    public void unselectFirmware() {
        currentFirwmareSupport = null;
        slotIdx = -1;
        firmwareCategory = null;
    }

    /**
     * The system is terminated only if it finished initializing; HPDP is terminated in every case.
     */
    public void dispose() {
        if (hcmSystem != null && hcmSystem.isFullyInitialized()) {
            hcmSystem.terminateToggleApp();
            hcmSystem.terminate();
            hcmSystem = null;
        }
        HighPerformanceDataProcessing.HPDP_Terminate();
    }

    /**
     * For example, the TFM category gives the directory name FWTFM.
     */
    public String createFWDirName(EnumFirmwareCategory fwCategory) {
        return "FW"+fwCategory.name();
    }

    @Override
    public ISettingsGeneratorPortable getSettingsGenerator() {
        return this;
    }

    //INPUT - ISettingsGeneratorPortable Methods

    @Override
    public void configure(final IFullSettingsData data) {
        // A full configuration always starts a new major id with minor 0; for example, 2.5 becomes
        // 3.0. The settings then go to the firmware and to post-processing, and any auto-stop
        // condition is dropped.
        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }
        currentSettingsMajorId++;
        currentSettingsMinorId = 0;
        currentFirwmareSupport.getSettingsGenerator().configure(data);
        updateSettings();
        clearAutoStopCondition();
    }

    /**
     * Applies partial settings already forwarded to the firmware generator. When idle it only
     * updates. When running, a major change stops the engine, deletes any recording and restarts
     * in the same mode. Otherwise only the ring buffer is stopped across the update.
     */
    private void configurePartialInternal(final List<IPartialSettingsGeneratorData> datas) {
        EAcquisitionMode currentAcquisitionMode = acquisitionMode;
        if (getAcquisitionEngine().isStarted()) {
            boolean incrementMajorId = false;
            for (IPartialSettingsGeneratorData data : datas) {
                if (needToIncrementSettingsMajorId(data)) {
                    incrementMajorId = true;
                    break;
                }
            }
            boolean pauseState = isPaused();
            if (incrementMajorId) {
                // A full restart would discard the recording, so a major change is refused in
                // RECORDING and RECORDING_SNAPSHOT. RECORDING_PAUSED and the visualization modes
                // are allowed.
                if (currentAcquisitionMode != null && currentAcquisitionMode.isRecordingMode() && !currentAcquisitionMode.equals(EAcquisitionMode.RECORDING_PAUSED)) {
                    throw new HALInternalException(" Cannot stop acquisition engine to update settings in Recording mode");
                }
                stop();
                deleteAcquisitionFile();
                updateSettings();
                start(currentAcquisitionMode);
                // start(RECORDING_PAUSED) already pauses by itself, so pause is called again only
                // for other modes that were paused.
                if (pauseState && !currentAcquisitionMode.equals(EAcquisitionMode.RECORDING_PAUSED)) {
                    pause();
                }

            } else {
                losslessRingBuffer.stop();
                updateSettings();
                // A paused visualization leaves its ring buffer stopped, as pause left it. A
                // paused recording restarts it, because pause keeps the ring buffer running for
                // display.
                if (pauseState)
                {
                    if (!currentAcquisitionMode.isRecordingMode())
                        return;
                }
                losslessRingBuffer.start();
            }
        } else {
            updateSettings();
        }
    }

    /**
     * The id is bumped before forwarding, so updateSettings stamps the new pair. From 3.2, a plain
     * change gives 3.3, while stream-enable or gate data gives 4.0.
     */
    @Override
    public void configurePartial(final IPartialSettingsGeneratorData data) {

        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }

        incrementSettingsId(data);
        currentFirwmareSupport.getSettingsGenerator().configurePartial(data);
        configurePartialInternal(Arrays.asList(data));
    }

    @Override
    public void configurePartial(final List<IPartialSettingsGeneratorData> datas) {
        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }
        incrementSettingsId(datas);
        currentFirwmareSupport.getSettingsGenerator().configurePartial(datas);
        configurePartialInternal(datas);
    }

    /**
     * One major bump covers the whole list even when several items need it: gates plus
     * stream-enable from 3.2 give 4.0. Otherwise the minor id rises by one for the whole list,
     * whatever its length.
     */
    private void incrementSettingsId(final List<IPartialSettingsGeneratorData> datas) {
        for (IPartialSettingsGeneratorData data : datas) {
            if (needToIncrementSettingsMajorId(data)) {
                currentSettingsMajorId++;
                currentSettingsMinorId = 0;
                return;
            }
        }

        currentSettingsMinorId++;
    }

    private void incrementSettingsId(final IPartialSettingsGeneratorData data) {
        if (needToIncrementSettingsMajorId(data)) {
            currentSettingsMajorId++;
            currentSettingsMinorId = 0;
        } else {
            currentSettingsMinorId++;
        }
    }

    /**
     * Only stream-enable and gate partial data start a new major id; configurePartialInternal
     * restarts a running engine for them.
     */
    private boolean needToIncrementSettingsMajorId(final IPartialSettingsGeneratorData data) {
        return data instanceof IPartialSettingsDataStreamEnabled || data instanceof IPartialSettingsGates;
    }

    /**
     * Post-processing gets the id pair before the firmware does. The cached extractors and frame
     * infos are then dropped, so the next locked frame rebuilds them.
     */
    private void updateSettings() {
        updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, false);
        currentFirwmareSupport.getSettingsGenerator().updateSettings(currentSettingsMajorId, currentSettingsMinorId);
        clearFrameContext();
    }

    @Override
    public void exportSettings(File destinationFile) {
        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }

        currentFirwmareSupport.getSettingsGenerator().exportSettings(destinationFile);
    }

    //OUTPUT - ISettingsGeneratorPortable Methods

    @Override
    public IAcquisitionInformationEx getAcquisitionInformation() {
        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }
        return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation();
    }

    /**
     * This overload with an explicit category is not supported here.
     */
    @Override
    public IAcquisitionInformation getAcquisitionInformation(final EnumFirmwareCategory category, final IFullSettingsData data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAcquisitionInformation getAcquisitionInformation(final IFullSettingsData data) {
        if (currentFirwmareSupport == null) {
            throw new HALException("Open firwmare before !");
        }

        return currentFirwmareSupport.getSettingsGenerator().getAcquisitionInformation(data);
    }

    @Override
    public double linearizeConvAnalogicGain(int setIdx, final double value) {
        return getHardwareCalibrationManager().linearizeConvAnalogicGain(setIdx, value);
    }

    @Override
    public double linearizeConvHT(int setIdx, final double value) {
        return getHardwareCalibrationManager().linearizeConvHT(setIdx, value);
    }

    @Override
    public void configureLinearizationPASettings(final IChunkCalibrationPASetter paSetter) {
        getHardwareCalibrationManager().configureLinearizationSettings(paSetter);
    }

    @Override
    public void configureLinearizationConvSettings(final IChunkCalibrationConvSetter convSetter) {
        getHardwareCalibrationManager().configureLinearizationSettings(convSetter);
    }

    @Override
    public double linearizePaHT(int setIdx, final double value) {
        return getHardwareCalibrationManager().linearizePaHT(setIdx, value);
    }

    public IPlatformProperties getProperties() {
        return properties;
    }

    public IHALFirmwareTools getFirmwareTools() {
        if (currentFirwmareSupport == null) {
            throw new HALException("Select firwmare before !");
        }
        return currentFirwmareSupport.getFwTools();
    }

    public IHALFirmwareProperties getFirmwareProperties() {
        if (currentFirwmareSupport == null) {
            throw new HALException("Select firwmare before !");
        }
        return currentFirwmareSupport.getProperties();
    }

    @Override
    public IPlatformAcquisitionEngine getAcquisitionEngine() {
        return this;
    }

    /**
     * Passes HAL exceptions through unchanged and wraps any other throwable in a HALException.
     */
    private HALException wrapException(final Throwable t) {
        if (t instanceof HALException) {
            return (HALException) t;
        }
        return new HALException(t);

    }

    @Override
    public boolean doOneTrigger() {
        try {
            return getDataProvider().triggerAcquisition();
        } catch (Throwable t) {
            throw wrapException(t);
        }

    }

    /**
     * Checks, in order, stream error, full disk and memory overload. A -1 from checkStream gets
     * one recovery attempt if the ring buffer is initialized. A full SSD autostops RECORDING or
     * RECORDING_SNAPSHOT and reports DISK_FULL; other modes get NO_ERROR without the memory check.
     */
    @Override
    public EAcquisitionStatus checkAcquisitionStatus() {
        int checkResult = getDataProvider().checkStream();
        if (checkResult == -1) {
            if (losslessRingBuffer.isInitialized()) {
                losslessRingBuffer.recover();
                checkResult = getDataProvider().checkStream();
            }
            if (checkResult == -1) {
                return EAcquisitionStatus.LOSSLESS_STREAM_ERROR;
            }
        }
        if (ssdWriter.isSSDFull()) {
            if (acquisitionMode != null && (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT)) {
                autostop();
                return EAcquisitionStatus.DISK_FULL;
            } else {
                return EAcquisitionStatus.NO_ERROR;
            }
        }
        if (healthMonitor.memoryOverloadDetected()) {
            return EAcquisitionStatus.MEMORY_FULL;
        } else {
            return EAcquisitionStatus.NO_ERROR;
        }
    }

    /**
     * True when a processed lossless frame or a visualization frame is waiting.
     */
    @Override
    public boolean hasDataReady() {
        return losslessStreamFrameProcessed.size() > 0 || visualizationFrameLocker.size() > 0;
    }

    /**
     * In emulation the call is ignored and the enabled flag keeps its previous value.
     */
    @Override
    public void enableExternalAcquisitionEvents(final boolean enable) {
        if (isEmulationMode()) return;
        externalAcquisitionEventEnabled = enable;
        getDataProvider().setAcquisitionPauseResumeFromCoderEnable(externalAcquisitionEventEnabled);
    }

    /**
     * Compares the hardware pause state with the engine's own. When they differ, the engine pauses
     * or resumes itself and sets a one-shot flag, so the caller's matching pause() or resume()
     * returns without acting. Returns NoEvent when disabled or when both states agree.
     */
    @Override
    public IAcquisitionEngine.EAcquisitionEvent getExternalAcquisitionEvent() {
        if (!externalAcquisitionEventEnabled) {
            return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
        }
        boolean pauseAcquisitionDataProvider = getDataProvider().isAcquisitionPaused();
        if (pauseAcquisitionDataProvider == isPaused()) {
            return IAcquisitionEngine.EAcquisitionEvent.NoEvent;
        }
        if (pauseAcquisitionDataProvider) {
            pause();
            externalEventResume = false;
            externalEventPause = true;
            return IAcquisitionEngine.EAcquisitionEvent.PauseEvent;
        }
        resume();
        externalEventPause = false;
        externalEventResume = true;
        return IAcquisitionEngine.EAcquisitionEvent.ResumeEvent;
    }

    /**
     * Forces the next lock to rebuild extractors and frame infos from a fresh frame.
     */
    private void clearFrameContext() {
        visualizationFrameExtractor = null;
        visualizationFrameInfo = null;
        losslessFrameInfo = null;
        losslessFrameExtractor = null;
    }

    /**
     * Forwards an explicit id pair to the firmware without touching post-processing or the stored
     * ids.
     */
    @Override
    public void updateSettings(short settingsMajorId, short settingsMinorId) {
        currentFirwmareSupport.getSettingsGenerator().updateSettings(settingsMajorId, settingsMinorId);
    }

    /**
     * A fresh start (mode null) takes the new mode and resets the recorded-frame count and frame
     * context. If stop left a recording mode set, start continues it: the old mode is kept, and
     * the file, ring buffer setup and time coder are not reset. Any other active mode throws.
     */
    public void start(final EAcquisitionMode newAcquisitionMode) {
        setRecordStoppedAutomatically(false);
        boolean recording = false;
        if (acquisitionMode == null) {
            acquisitionMode = newAcquisitionMode;
            frameToRecordingCount = 0;
            clearFrameContext();
        } else if (acquisitionMode.isRecordingMode()) {
            recording = true;
        } else {
            throw new HALException("Acquisition already active !");
        }

        // The health monitor is sized from the firmware frame size of the current settings.
        healthMonitor.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize());

        switch (acquisitionMode) {
            case VISUALIZATION:
                losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), getFirmwareProperties().getFrameVersion());
                ringBufferVisuExtractor.start();
                losslessRingBuffer.start();
                break;
            case VISUALIZATION_WITH_LOSSLESS:
                losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), getFirmwareProperties().getFrameVersion());
                frameProcessPool.start();
                ringBufferLosslessExtractor.start();
                losslessRingBuffer.start();
                break;
            case RECORDING_PAUSED:
            case RECORDING:
            case RECORDING_SNAPSHOT:
                // Only a fresh recording deletes recording.bin in the temporary root, opens and
                // starts the SSD writer on it, arms peak file creation and initializes the ring
                // buffer.
                if (!recording) {
                    File tmpFile = new File(getTmpRootFile(), "recording.bin");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }
                    buildPeakRecordingFiles = true;
                    ssdWriter.open(tmpFile);
                    ssdWriter.start();
                    losslessRingBuffer.initialize(getSettingsGenerator().getAcquisitionInformation().getFrameFwSize(), getFirmwareProperties().getFrameVersion());
                }
                frameProcessPool.start();
                ringBufferLosslessExtractor.start();
                losslessRingBuffer.start();
                break;
            default:
                throw new HALUnsupportedOperationException();
        }

        // Post-processing receives the current ids after the pipeline objects have been started.
        updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, false);
        if (!recording) {
            // Mask 8 is the same single bit that resetCoder(3) builds.
            if (!getDataProvider().resetCoder(8)) {
                throw new HALException("Fail to reset time coder !");
            }
        }
        // A RECORDING_PAUSED start goes straight into pause; any other mode clears a hardware
        // pause left from before.
        if (newAcquisitionMode == EAcquisitionMode.RECORDING_PAUSED) {
            pause();
        } else if (!getDataProvider().setAcquisitionPause(false)) {
            throw new HALException("Fail to remove pause acq !");
        }
        if (newAcquisitionMode != EAcquisitionMode.RECORDING_PAUSED && !getDataProvider().startStopCoder(true)) { // paused: resume starts it
            throw new HALException("Fail to pause meca coder !");
        }
        // Acquisition starts last, after the pause state and coder have been set.
        if (!getDataProvider().startAcquisition()) {
            throw new HALException("Fail to start acquisition !");
        }
    }

    @Override
    public EAcquisitionMode getCurrentMode() {
        return acquisitionMode;
    }

    /**
     * True once a mode is set, with two extra conditions. RECORDING and RECORDING_SNAPSHOT also
     * need the process pool running, and RECORDING_PAUSED needs the visualization extractor
     * running, which pause starts.
     */
    @Override
    public boolean isStarted() {
        return acquisitionMode != null &&
                ((acquisitionMode != EAcquisitionMode.RECORDING && acquisitionMode != EAcquisitionMode.RECORDING_SNAPSHOT) || frameProcessPool.isStarted()) &&
                (acquisitionMode != EAcquisitionMode.RECORDING_PAUSED || ringBufferVisuExtractor.isStarted());
    }

    private boolean isVisuWithLossless() {
        return getCurrentMode() == EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS;
    }

    /**
     * Returns without acting after any stop, or once after an external pause event. Visualization
     * modes just stop the ring buffer. Recording modes stop the coder and swap the ring buffer
     * from the lossless to the visualization extractor, so frames keep flowing for display without
     * being recorded. Then the hardware is paused.
     */
    @Override
    public void pause() {
        if (isRecordStoppedAutomatically()) {
            return;
        }
        if (externalEventPause) {
            externalEventPause = false;
            return;
        }
        if (acquisitionPaused) {
            throw new HALException("Acquisition already in pause mode !");
        }

        switch (getCurrentMode()) {
            case VISUALIZATION:
            case VISUALIZATION_WITH_LOSSLESS:
                losslessRingBuffer.stop();
                break;
            case RECORDING_PAUSED:
            case RECORDING:
            case RECORDING_SNAPSHOT:
                if (!getDataProvider().startStopCoder(false)) {
                    throw new HALException("Fail to pause meca coder !");
                }
                losslessRingBuffer.stop();
                ringBufferLosslessExtractor.stop();
                ringBufferVisuExtractor.start();
                losslessRingBuffer.start();
                if (!getDataProvider().setAcquisitionPause(true)) {
                    throw new HALException("Fail to pause acquisition !");
                }
                break;
            default:
                throw new HALUnsupportedOperationException();
        }
        acquisitionPaused = true;
        externalEventResume = false;
    }

    @Override
    public boolean isPaused() {
        return acquisitionPaused;
    }

    /**
     * Returns without acting after any stop, or once after an external resume event; otherwise the
     * engine must be paused.
     */
    @Override
    public void resume() {
        if (isRecordStoppedAutomatically()) {
            return;
        }
        if (externalEventResume) {
            externalEventResume = false;
            return;
        }
        if (!acquisitionPaused) {
            throw new HALException("Acquisition not in pause mode !");
        }

        // Called with startOrResume true, so the process pool also gets any settings changed
        // during the pause.
        updatePostProcessing(currentSettingsMajorId, currentSettingsMinorId, true);

        switch (getCurrentMode()) {
            case VISUALIZATION:
            case VISUALIZATION_WITH_LOSSLESS:
                losslessRingBuffer.start();
                break;
            case RECORDING_PAUSED:
                acquisitionMode = EAcquisitionMode.RECORDING; //To set back to recording mode
                // A recording that was started paused has its hardware acquisition stopped and
                // started again around the extractor swap.
                if (!getDataProvider().stopAcquisition()) {
                    throw new HALException("Fail to stop acquisition !");
                }
                resumeRecord();
                if (!getDataProvider().startAcquisition()) {
                    throw new HALException("Fail to start acquisition !");
                }
                break;
            case RECORDING:
            case RECORDING_SNAPSHOT:
                resumeRecord();
                break;
            default:
                throw new HALUnsupportedOperationException();
        }
        acquisitionPaused = false;
        externalEventPause = false;
    }

    /**
     * Stops and clears the ring buffer and empties the visualization locker, so frames captured
     * during the pause are not recorded. It then swaps back to the lossless extractor and lifts
     * the hardware pause before restarting the coder.
     */
    private void resumeRecord() {
        losslessRingBuffer.stop();
        losslessRingBuffer.clear();
        ringBufferVisuExtractor.stop();
        visualizationFrameLocker.clear();
        ringBufferLosslessExtractor.start();
        losslessRingBuffer.start();
        if (!getDataProvider().setAcquisitionPause(false)) {
            throw new HALException("Fail to resume acquisition !");
        }
        if (!getDataProvider().startStopCoder(true)) {
            throw new HALException("Fail to pause meca coder !");
        }
    }

    /**
     * Used by checkAcquisitionStatus on a full disk and by lockLosslessFrame when an auto-stop
     * condition or snapshot limit is reached.
     */
    private void autostop() {
        internalStop(true);
    }

    /**
     * Marks the record as stopped before any hardware call, so a second stop returns at once. The
     * coder and acquisition are stopped first. Visualization modes then release the ring buffer,
     * empty every FIFO and clear the mode. Recording modes keep the mode, file and FIFOs for a
     * later save, delete or continued start.
     */
    synchronized private void internalStop(final boolean autostopFromCheckAcquisitionStatus) {
        if (isRecordStoppedAutomatically()) {
            return;
        }

        if (autostopFromCheckAcquisitionStatus) {
            LogSettings.printLn("HALPP - AutoStop");
        }

        if (acquisitionMode == null) {
            throw new HALException("Acquisition not active !");
        }
        setRecordStoppedAutomatically(true);

        if (!getDataProvider().startStopCoder(false)) {
            throw new HALException("Fail to pause meca coder !");
        }

        if (!getDataProvider().stopAcquisition()) {
            throw new HALException("Fail to stop acquisition !");
        }

        switch (acquisitionMode) {
            case VISUALIZATION:
                losslessRingBuffer.stop();
                ringBufferVisuExtractor.stop();
                acquisitionMode = null;
                losslessRingBuffer.release();
                clearAllFifo();
                break;
            case VISUALIZATION_WITH_LOSSLESS:
                losslessRingBuffer.stop();
                ringBufferLosslessExtractor.stop();
                frameProcessPool.stop();
                acquisitionMode = null;
                losslessRingBuffer.release();
                clearAllFifo();
                break;
            case RECORDING_PAUSED:
                losslessRingBuffer.stop();
                ringBufferVisuExtractor.stop();
                frameProcessPool.stop();
                break;
            case RECORDING:
            case RECORDING_SNAPSHOT:
                losslessRingBuffer.stop();
                // Whichever extractor is feeding the ring buffer is stopped: the visualization one
                // while paused, the lossless one otherwise.
                if (acquisitionPaused) {
                    ringBufferVisuExtractor.stop();
                } else {
                    ringBufferLosslessExtractor.stop();
                }
                // Polls every 10 ms until every raw frame has left the unprocessed pool, so
                // processing is stopped only after all captured frames were taken up.
                while (losslessStreamFrameUnprocessed.size() > 0) {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        throw new HALInternalException(e);
                    }
                }
                frameProcessPool.stop();
                break;
            default:
                throw new HALUnsupportedOperationException();
        }
        clearPostProcessingContext();
        acquisitionPaused = false;
    }

    @Override
    public void stop() {
        internalStop(false);
    }

    /**
     * Empties the generator pool, the three lossless pools and the visualization locker.
     */
    private void clearAllFifo() {
        frameGeneratorPool.clear();
        losslessStreamFrameProcessed.clear();
        losslessStreamFrameUnprocessed.clear();
        losslessStreamFrameToWrite.clear();
        visualizationFrameLocker.clear();
    }

    @Override
    public boolean acquisitionFileExists() {
        return ssdWriter.acquisitionFileExists();
    }

    /**
     * Shared by save and delete: releases the ring buffer, stops and closes the writer, empties
     * all FIFOs and clears the mode.
     */
    private void closeAcquisitionStream() {
        losslessRingBuffer.release();
        ssdWriter.stop();
        ssdWriter.close();
        clearAllFifo();
        acquisitionMode = null;
    }

    /**
     * Needs a recording mode still set, that is after stop. Peak files are finalized next to
     * destinationFile unless in snapshot mode or no frame was ever marked. The stream is then
     * closed and the writer's file copied to destinationFile, which must not exist yet.
     */
    @Override
    public void saveAcquisitionFile(final File destinationFile) {
        if (!acquisitionMode.isRecordingMode()) {
            throw new HALException("Functionnality only available in a recording mode !");
        }
        if (acquisitionMode != EAcquisitionMode.RECORDING_SNAPSHOT && !buildPeakRecordingFiles) { // peak files are built with the first marked frame
            finalizePeakRecording(recordingFrameInfo, destinationFile);
        }
        closeAcquisitionStream();
        if (destinationFile == null) {
            throw new HALException("Invalid acquisition file to save !");
        }
        if (destinationFile.exists()) {
            throw new HALException("Acquisition file already exists !");
        }
        if (!ssdWriter.acquisitionFileExists()) {
            throw new HALException("No acquisition file to save !");
        }
        if (!ssdWriter.saveAcquisitionFileTo(destinationFile)) {
            throw new HALException("Fail to save acquisition file !");
        }
        recordingFrameInfo = null;
    }

    /**
     * Acts only while a recording mode is set; otherwise it just forgets the recording frame info.
     */
    @Override
    public void deleteAcquisitionFile() {
        if (acquisitionMode != null && acquisitionMode.isRecordingMode()) {
            closeAcquisitionStream();
            if (!ssdWriter.deleteAcquisitionFile()) {
                throw new HALException("Fail to delete acquisition file !");
            }
        }
        recordingFrameInfo = null;
    }

    /**
     * mark and reset leave the buffer position where it was after characterization reads it.
     */
    private IFrameInfo createFrameInfo(final ByteBuffer displayFrame, final int frameVersion) {
        displayFrame.mark();
        final IFrameCharacteristics characteristics = FrameCharacterizer.characterizeFrame(displayFrame, frameVersion);
        final IFrameInfo frameInfo = new CaptureFrameInfo(characteristics, new IGeneralPlatformProperties() {
            @Override
            public ITFMPlatformProperties getTFMPlatformProperties() {
                return getFirmwareProperties(EnumFirmwareCategory.TFM).asFwTFMProperties();
            }

            @Override
            public IATFMPlatformProperties getAtfmPlatformProperties() {
                return getFirmwareProperties(EnumFirmwareCategory.ATFM).asFwATFMProperties();
            }
        });
        displayFrame.reset();
        return frameInfo;
    }

    /**
     * Only one visualization lock may be held. Returns the shared frame wrapper, or null when no
     * frame is available or the frame carries an old major settings id. After a null the lock is
     * already released, so callers must not unlock.
     */
    @Override
    public IFrame lockVisualizationData() {
        if (visualizationFrameReadLocked) {
            throw new HALException("Visualization frame read lock already active !");
        }
        visualizationFrameReadLocked = true;

        ByteBuffer displayBuffer = null;
        // While recording unpaused, or in visualization with lossless, the newest processed
        // lossless frame is peeked, not removed. It stays queued for lockLosslessFrame and is not
        // released on unlock.
        if ((getCurrentMode().isRecordingMode() && !isPaused()) || isVisuWithLossless()) {
            displayBuffer = losslessStreamFrameProcessed.peekLastFrame();
            visualizationFrameMustBeReleased = false;
        } else {
            // Otherwise the locker's raw frame is processed here; the engine owns the result and
            // unlock returns it to the generator pool.
            ByteBuffer lockedBuffer = visualizationFrameLocker.get();

            if (lockedBuffer != null) {
                visualizationFrameMustBeReleased = true;
                try {
                    displayBuffer = frameProcessor.processFrame(lockedBuffer);
                } catch (HALOutOfMemoryException e) {
                    displayBuffer = null;
                }
                // When processing produced a different buffer, or failed for lack of memory, the
                // raw buffer goes back to the pool now; only the display buffer stays locked.
                if (lockedBuffer != displayBuffer) {
                    frameGeneratorPool.setFrameAsAvailable(lockedBuffer);
                    lockedBuffer = null;
                }
            }
        }

        if (displayBuffer != null) {
            displayBuffer.rewind();
            frameVisualizationLocked.setBuffer(displayBuffer);
            final IHeaderCharacteristics header = FrameCharacterizer.characterizeHeader(displayBuffer, getFirmwareProperties().getFrameVersion());
            visualizationFrameId = header.getFrameId();
            final String LOG_ID = "Settings: Frame with bad settings id";
            LogSettings.resetCond(LOG_ID);
            // Only the major id must match; frames with the current major and an older minor id
            // are still shown.
            if (header.getSettingsMajorId() != currentSettingsMajorId) {
                LogSettings.printLnCond(LOG_ID, "expected=" + currentSettingsMajorId + "." + currentSettingsMinorId + " read=" + header.getSettingsMajorId() + "." + header.getSettingsMinorId());
                unlockVisualizationData();
                return null;
            } else {

                // Extractor and info are built from the first accepted frame after start or a
                // settings change and reused until clearFrameContext.
                if (visualizationFrameExtractor == null) {
                    final IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(
                            displayBuffer,
                            getFirmwareProperties().getFrameVersion());
                    visualizationFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
                }
                if (visualizationFrameInfo == null) {
                    visualizationFrameInfo = createFrameInfo(displayBuffer, getFirmwareProperties().getFrameVersion());
                }

                return frameVisualizationLocked;
            }
        } else {
            visualizationFrameMustBeReleased = false;
            unlockVisualizationData();
        }
        return null;
    }

    /**
     * Throws if not locked. Returns the display buffer to the generator pool only when this engine
     * owns it.
     */
    @Override
    public void unlockVisualizationData() {
        if (!visualizationFrameReadLocked) {
            throw new HALException("Visualization frame read lock already inactive !");
        }
        visualizationFrameReadLocked = false;

        if (visualizationFrameMustBeReleased) {
            frameGeneratorPool.setFrameAsAvailable(frameVisualizationLocked.getBufferSrc());
            frameVisualizationLocked.setBuffer(null);
            visualizationFrameMustBeReleased = false;
        }
    }

    /**
     * The three getters below answer only while a visualization frame is locked; otherwise they
     * throw.
     */
    @Override
    public int getVisualizationLockedFrameId() {
        if (visualizationFrameReadLocked) {
            return visualizationFrameId;
        }
        throw new HALException("Visualization frame is not locked !");
    }

    @Override
    public IFrameInfo getVisualizationLockedFrameInfo() {
        if (visualizationFrameReadLocked) {
            return visualizationFrameInfo;
        }
        throw new HALException("Visualization frame is not locked !");
    }

    @Override
    public IFrameExtractor getVisualizationLockedFrameExtractor() {
        if (visualizationFrameReadLocked) {
            return visualizationFrameExtractor;
        }
        throw new HALException("Visualization frame is not locked !");
    }

    /**
     * Capacity and current fill of the lossless ring buffer.
     */
    @Override
    public int getLosslessFrameAvailableCountMax() {
        return losslessRingBuffer.getFrameCountMax();
    }

    @Override
    public int getLosslessFrameAvailableCount() {
        return losslessRingBuffer.getLosslessFrameCountAvailable();
    }

    /**
     * Pops the next processed frame, so the caller owns it until unlockLosslessFrame, which writes
     * it or returns it to the pool. Returns null, already unlocked, when the queue is empty, the
     * major id is old, or an auto-stop triggers.
     */
    @Override
    public IFrame lockLosslessFrame() {
        if (losslessFrameReadLocked) {
            throw new HALException("Lossless frame is already locked !");
        }
        losslessFrameReadLocked = true;
        losslessLockedFrameMarked = false;
        ByteBuffer frame = losslessStreamFrameProcessed.popFrame();

        if (frame == null) {
            unlockLosslessFrame();
            return null;
        } else {
            frame.rewind();
            //Mark the frame with an external info on source frame
            frameLosslessLocked.setBuffer(frame);
            frame = null;

            // The header is read between mark and reset, so the buffer position is unchanged for
            // later readers.
            frameLosslessLocked.getBufferSrc().mark();
            final IHeaderCharacteristics header = FrameCharacterizer.characterizeHeader(frameLosslessLocked.getBufferSrc(), getFirmwareProperties().getFrameVersion());
            losslessFrameId = header.getFrameId();
            frameLosslessLocked.getBufferSrc().reset();

            // A frame with an old major id goes back to the pool unmarked, because the marked flag
            // was reset at lock.
            if (header.getSettingsMajorId() != currentSettingsMajorId) {
                LogSettings.printLnCond("Settings: Frame with bad settings id", "expected=" + currentSettingsMajorId + "." + currentSettingsMinorId + " read=" + header.getSettingsMajorId() + "." + header.getSettingsMinorId());
                unlockLosslessFrame();
                return null;
            }
        }

        // A reached auto-stop condition, or a snapshot that already marked one frame, returns this
        // frame to the pool, stops acquisition and yields null. For example, in a snapshot the
        // first marked frame sets the count to 1, and the next lock stops.
        final boolean autoStopConditionReached = autoStopCondition != null && autoStopCondition.isAutoStopConditionReached();
        final boolean recordSnapshot = acquisitionMode == EAcquisitionMode.RECORDING_SNAPSHOT && frameToRecordingCount > 0;
        if (!autoStopConditionReached && !recordSnapshot) {
            if (losslessFrameExtractor == null) {
                final IFrameCharacteristics frameCharacteristics = FrameCharacterizer.characterizeFrame(frameLosslessLocked.getBufferSrc(), getFirmwareProperties().getFrameVersion());
                losslessFrameExtractor = new CaptureFrameExtractorFactory(frameCharacteristics).create();
            }

            if (losslessFrameInfo == null) {

                losslessFrameInfo = createFrameInfo(frameLosslessLocked.getBufferSrc(), getFirmwareProperties().getFrameVersion());
                // The info is also kept as the recording's info, which outlives clearFrameContext
                // for peak file finalization.
                recordingFrameInfo = losslessFrameInfo;
            }
            return frameLosslessLocked;
        } else {
            unlockLosslessFrame();
            autostop();
            return null;
        }
    }

    public void setRecordStoppedAutomatically(boolean recordStoppedAutomatically) {
        this.recordStoppedAutomatically = recordStoppedAutomatically;
    }

    /**
     * Generator pool buffers are sized to the larger of the firmware and software frame sizes:
     * 4096 and 6144 give 6144, so one buffer holds either form. Post-processing is pushed only for
     * generic full settings. The process pool is updated only on start or resume, or while running
     * unpaused; the display processor is updated every time.
     */
    private void updatePostProcessing(short settingsMajorId, short settingsMinorId, boolean startOrResume) {
        int frameSizeFw = getSettingsGenerator().getAcquisitionInformation().getFrameFwSize();
        int frameSizeSw = getSettingsGenerator().getAcquisitionInformation().getFrameSwSize();
        frameGeneratorPool.initializeFrameSize(Math.max(frameSizeFw, frameSizeSw));

        if (getSettingsGenerator().getCurrentSettings() instanceof IFullSettingsDataGeneric) {
            IFullSettingsDataGeneric settingsData = (IFullSettingsDataGeneric) getSettingsGenerator().getCurrentSettings();
            if (startOrResume || (frameProcessPool.isStarted() && !getAcquisitionEngine().isPaused())) {
                frameProcessPool.updatePostProcessing(settingsData, settingsMajorId, settingsMinorId, currentFirwmareSupport);
            }
            frameProcessor.updatePostProcessing(settingsData, settingsMajorId, settingsMinorId, currentFirwmareSupport);
        }
    }

    /**
     * Called at the end of every stop, so post-processing starts from fresh settings on the next
     * start.
     */
    private void clearPostProcessingContext() {
        frameProcessPool.clearContextSettings();
        frameProcessor.clearContextSettings();
    }

    /**
     * The getters below answer only while a lossless frame is locked; otherwise they throw.
     */
    @Override
    public int getLosslessLockedFrameId() {
        if (losslessFrameReadLocked) {
            return losslessFrameId;
        }
        throw new HALException("Lossless frame is not locked !");
    }

    @Override
    public IFrameInfo getLosslessLockedFrameInfo() {
        if (losslessFrameReadLocked) {
            return losslessFrameInfo;
        }
        throw new HALException("Lossless frame is not locked !");
    }

    @Override
    public IFrameExtractor getLosslessLockedFrameExtractor() {
        if (losslessFrameReadLocked) {
            return losslessFrameExtractor;
        }
        throw new HALException("Lossless frame is not locked !");
    }

    /**
     * Marking takes effect on unlock, where the frame is handed to the writer instead of being
     * released.
     */
    @Override
    public void markLosslessLockedFrameIdToRecording() {
        if (losslessFrameReadLocked) {
            losslessLockedFrameMarked = true;
        } else {
            throw new HALException("Lossless frame is not locked !");
        }
    }

    public boolean isRecordStoppedAutomatically() {
        return recordStoppedAutomatically;
    }

    public void removeFramesFromRecording(List<Integer> list) {
        throw new UnsupportedOperationException();
    }

    /**
     * A marked frame goes to the writer FIFO and counts toward frameToRecordingCount. In RECORDING
     * or RECORDING_PAUSED its peak values are also appended to the peak files, which the first
     * marked frame creates; snapshot frames get no peak files. An unmarked frame goes back to the
     * generator pool.
     */
    @Override
    public void unlockLosslessFrame() {
        if (!losslessFrameReadLocked) {
            throw new HALException("Lossless frame is not locked !");
        }
        if (losslessLockedFrameMarked) {
            if (frameLosslessLocked.getBufferSrc() == null) {
                throw new HALException("Losslesss frame is null : Impossible to markto mark it !");
            }
            if (acquisitionMode == EAcquisitionMode.RECORDING || acquisitionMode == EAcquisitionMode.RECORDING_PAUSED) {
                if (buildPeakRecordingFiles) {
                    buildPeakRecordingFiles(losslessFrameInfo);
                    buildPeakRecordingFiles = false;
                }
                writePeakRecording(losslessFrameInfo, losslessFrameExtractor, losslessFrameId, frameLosslessLocked);
            }

            losslessStreamFrameToWrite.addFrame(frameLosslessLocked.getBufferSrc());
            frameLosslessLocked.setBuffer(null);
            frameToRecordingCount++;
        } else if (frameLosslessLocked.getBufferSrc() != null) {
            frameGeneratorPool.setFrameAsAvailable(frameLosslessLocked.getBufferSrc());
            frameLosslessLocked.setBuffer(null);
        }
        losslessFrameReadLocked = false;
    }


    /**
     * Writes the buffer of each locked frame to a fixed file name, or deletes that file when
     * nothing is locked, so no stale dump stays behind.
     */
    public void exportAllBuffers(final File directory) {

        File locked = new File(directory, "displayFrame#locked.bin");
        if (frameVisualizationLocked.getBuffer() != null) {
            ByteBufferTools.writeToFile(locked, frameVisualizationLocked.getBuffer(), false);
        } else {
            locked.delete();
        }

        locked = new File(directory, "losslessFrame#locked.bin");
        if (frameLosslessLocked.getBuffer() != null) {
            ByteBufferTools.writeToFile(locked, frameLosslessLocked.getBuffer(), false);
        } else {
            locked.delete();
        }
    }

    /**
     * The provider's result is ignored here, unlike in resetCoder.
     */
    public void resetAllCoders() {
        getDataProvider().resetCoder(31); //Mask of the five coder inputs
    }

    /**
     * Maps input 0 to 4 onto one mask bit, 1 shifted left by the input, so 3 gives 8; any other
     * input throws HALInvalidValueException.
     */
    public boolean resetCoder(int coderInput) {
        int codMask = 0;
        switch (coderInput) {
            case 0:
                codMask |= 1;
                break;
            case 1:
                codMask |= 2;
                break;
            case 2:
                codMask |= 4;
                break;
            case 3:
                codMask |= 8;
                break;
            case 4:
                codMask |= 16;
                break;
            default:
                throw new HALInvalidValueException("InputId invalid <" + coderInput + ">!");
        }
        return getDataProvider().resetCoder(codMask);
    }

    public boolean incrementCoderValue(final int coderId, final int position) {
        return getDataProvider().incrementCoder(coderId, position);
    }

    public boolean decrementCoderValue(final int coderId, final int position) {
        return getDataProvider().decrementCoder(coderId, position);
    }

    /**
     * Reads all coders into the shared buffer. The output array is reused only when its length
     * equals the coder count; otherwise a new array is returned, so callers must use the result.
     * With 5 coders and a 4-entry array, a new 5-entry array comes back.
     */
    public int[] getCoderValues(final int[] output) {
        final int countCoder = getProperties().getCountOfCoderMax();
        coderValueBB.rewind();
        if (getDataProvider().getCoderValues(coderValueBB)) {
            final IntBuffer coderValuesIB = coderValueBB.asIntBuffer();
            final int[] res;
            if (output == null || output.length != countCoder) {
                res = new int[countCoder];
            } else res = output;
            coderValuesIB.get(res);

            return res;
        } else {
            throw new HALInternalException("Failed to get coder values !");
        }
    }

    /**
     * Reads all coders and picks one; an id outside 0 to count-1 throws
     * ArrayIndexOutOfBoundsException.
     */
    public int getCoderValue(final int coderId) {
        return getCoderValues(null)[coderId];
    }

    /**
     * Sends a full array with only one slot set, together with a one-bit mask, so only that coder
     * changes: coderId 2 gives mask 4.
     */
    public void setCoderValue(int coderId, int value) {
        if (coderValues == null) {
            coderValues = new int[getProperties().getCountOfCoderMax()];
        }
        coderValueBB.rewind();
        final IntBuffer coderValuesIB = coderValueBB.asIntBuffer();

        Arrays.fill(coderValues, 0); //We initialize value to 0. Like this only the coder value to modify is sent.
        coderValues[coderId] = value;
        coderValuesIB.put(coderValues);
        if (!getDataProvider().setCoderValues(coderValueBB, 1 << coderId)) {
            throw new HALInternalException("Failed to set coder values !");
        }
    }

    /**
     * Writes every coder at once with mask 31; the array length must equal the coder count, or it
     * throws before touching the buffer.
     */
    public void setCoderValues(final int[] values) {
        if (values == null || values.length != getProperties().getCountOfCoderMax()) {
            throw new HALInternalException("Failed to set coder values (Invalid array size)!");
        }
        coderValueBB.rewind();
        final IntBuffer coderValuesIB = coderValueBB.asIntBuffer();
        coderValuesIB.put(values);
        if (!getDataProvider().setCoderValues(coderValueBB, 31)) {
            throw new HALInternalException("Failed to set coder values !");
        }
    }

    /**
     * Non-null while monitoring runs. It is volatile because the monitor thread polls it to know
     * when to stop.
     */
    private volatile File hardwareMonitoringLogDirectory = null;
    private Thread thHardwareMonitoring = null;

    /**
     * Needs an open session and no running monitor. The log directory is created if missing, and a
     * thread appends one line of stream statistics every refreshTimeMs to HM_StreamLossless.log.
     */
    public void startHardwareMonitoring(final File directory, final int refreshTimeMs) {
        if (isHardwareMonitoringRunning()) {
            throw new HALException("Monitoring already enabled");
        }
        if (!isFirmwareOpened()) {
            throw new HALException("Session not opened; can not start monitoring.");
        }
        this.hardwareMonitoringLogDirectory = directory;
        if (!this.hardwareMonitoringLogDirectory.exists() && !this.hardwareMonitoringLogDirectory.mkdirs()) {
            throw new HALInternalException("Can not create log dir");
        }
        thHardwareMonitoring = new Thread(() -> {
            DecimalFormat dformat = new DecimalFormat("0.#####");
            dformat.setDecimalFormatSymbols(new DecimalFormatSymbols(Locale.US));
            StringBuilder sb = new StringBuilder();
            //6 float = 6 * SizeOf(float)
            ByteBuffer bb = ByteBuffer.allocateDirect(6 * Float.BYTES);
            bb.order(ByteOrder.LITTLE_ENDIAN);
            final FloatBuffer fbStreamLossless = bb.asFloatBuffer();
            final File file = new File(hardwareMonitoringLogDirectory, "HM_StreamLossless.log");
            try (FileWriter fw = new FileWriter(file, false)) {
                fw.write("Stream lossless monitoring\n");
                fw.write("Average throughput since acquisition start (KiB/s);");
                fw.write("Average throughput since last monitoring (KiB/s);");
                fw.write("Peak throughput since acquisition start (KiB/s);");
                fw.write("Peak throughput since last monitoring (KiB/s);");
                fw.write("Percentage of firmware buffer usage since acquisition start (%);");
                fw.write("Percentage of firmware buffer usage since last monitoring (%)");
                fw.write("\n");
                // The flag is checked again after sleeping, so a stop request does not produce one
                // more sample. stopHardwareMonitoring can still wait up to refreshTimeMs in join.
                while (hardwareMonitoringLogDirectory != null) {
                    try {
                        Thread.sleep(refreshTimeMs);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }
                    if (hardwareMonitoringLogDirectory == null) {
                        return;
                    }
                    // The provider fills six floats, read back in the order of the header columns.
                    getDataProvider().monitorStream(fbStreamLossless);
                    fbStreamLossless.rewind();
                    // Each value is followed by a semicolon, including the last one, before the
                    // newline.
                    sb.append(dformat.format(fbStreamLossless.get()));
                    sb.append(";");
                    sb.append(dformat.format(fbStreamLossless.get()));
                    sb.append(";");
                    sb.append(dformat.format(fbStreamLossless.get()));
                    sb.append(";");
                    sb.append(dformat.format(fbStreamLossless.get()));
                    sb.append(";");
                    sb.append(dformat.format(fbStreamLossless.get()));
                    sb.append(";");
                    sb.append(dformat.format(fbStreamLossless.get()));
                    sb.append(";");
                    sb.append("\n");
                    fw.write(sb.toString());
                    sb.setLength(0);
                    fw.flush();
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }, "HAL Hardware Monitoring");
        thHardwareMonitoring.start();
    }

    public boolean isHardwareMonitoringRunning() {
        return hardwareMonitoringLogDirectory != null;
    }

    /**
     * Clearing the field ends the thread's loop; join waits for its current sleep to end.
     */
    public void stopHardwareMonitoring() {
        if (!isHardwareMonitoringRunning()) {
            throw new HALException("Monitoring not enabled");
        }
        hardwareMonitoringLogDirectory = null;
        if (thHardwareMonitoring != null) {
            try {
                thHardwareMonitoring.join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            thHardwareMonitoring = null;
        }
    }

    /**
     * The three data file operations are delegated unchanged to the frame services object.
     */
    @Override
    public IFrameAccess openDataFile(final File dataFile, final IGeneralPlatformProperties generalProperties) throws IOException {
        return frameServices.openDataFile(dataFile, generalProperties);
    }

    @Override
    public IHAL.IMergeResult mergeDataFiles(final File destinationFile, final Iterable<IHAL.IMergeInput> inputs, final IGeneralPlatformProperties generalProperties) throws IOException {
        return frameServices.mergeDataFiles(destinationFile, inputs, generalProperties);
    }

    @Override
    public boolean generateNewDataFiles(final File directoryName, final Set<Integer> frameIds, final IGeneralPlatformProperties generalProperties) throws IOException {
        return frameServices.generateNewDataFiles(directoryName, frameIds, generalProperties);
    }

    /**
     * For every salvo/data pair with peak or peak-echo data, creates or truncates
     * data_peaks_salvo_data.bin in the temporary root and records it. The per-pair buffers are
     * cleared so they are reallocated for the current shot counts.
     */
    private void buildPeakRecordingFiles(final IFrameInfo frameInfo) {
        for (int salvo : frameInfo.getSalvoIds()) {
            for (int data : frameInfo.getDataIds(salvo)) {
                if (frameInfo.hasPeakData(salvo, data) || frameInfo.hasPeakEchoData(salvo, data)) {
                    File file = new File(getTmpRootFile(), "data_peaks_" + salvo + "_" + data + ".bin");
                    try {
                        if (file.exists()) {
                            new FileOutputStream(file).close();
                        } else {
                            file.createNewFile();
                        }
                        peakRecordingFileMap.put(new MapKey2<>(salvo, data), file);
                        peakRecordingBufferMap.clear();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
    }

    /**
     * Appends one 8-byte record per shot to each pair's file: a time float, then the amplitude.
     * Invalid shots write positive infinity and 0. Echo data is extracted once per pair, plain
     * peak data once per shot. With 4 shots, each frame adds 32 bytes per pair.
     */
    private void writePeakRecording(final IFrameInfo frameInfo, final IFrameExtractor frameExtractor, int frameId, final IFrame frame) {
        for (int salvo : frameInfo.getSalvoIds()) {
            for (int data : frameInfo.getDataIds(salvo)) {
                if (frameInfo.hasPeakEchoData(salvo, data)) {
                    final int shotCount = frameInfo.getShotCount(salvo);
                    ByteBuffer buffer = peakRecordingBufferMap.computeIfAbsent(new MapKey2<>(salvo, data), k -> ByteBuffer.allocate(2 * Float.BYTES * shotCount).order(ByteOrder.nativeOrder()));
                    final IFrameExtractor.IEchoData echoData = frameExtractor.extractPeakEchoData(frame.getBufferView(frameInfo.getPeakEchoDataAddress(frameId, salvo, data), frameInfo.getPeakEchoDataSize(frameId, salvo, data)), salvo, data);
                    double digiFreqHz = getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvo).getDigitFrequency();
                    IGate gate = getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvo).getGate(data);
                    buffer.clear();
                    for (int shot : MathUtil.count(shotCount)) {
                        if (echoData.isValid(shot)) {
                            // Time is gate start plus sample index over digitizing frequency: a
                            // start of 0.00002, index 150 at 50000000 Hz gives 0.000023.
                            buffer.putFloat((float) (gate.getStart(shot) + echoData.getSampleIndex(shot) / digiFreqHz));
                            buffer.putFloat(echoData.getValue(shot));
                        } else {
                            buffer.putFloat(Float.POSITIVE_INFINITY);
                            buffer.putFloat(0);
                        }
                    }
                    buffer.flip();
                    final File file = peakRecordingFileMap.get(new MapKey2<>(salvo, data));
                    try (FileOutputStream os = new FileOutputStream(file, true)) {
                        os.getChannel().write(buffer);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                } else if (frameInfo.hasPeakData(salvo, data)) {
                    final int shotCount = frameInfo.getShotCount(salvo);
                    ByteBuffer buffer = peakRecordingBufferMap.computeIfAbsent(new MapKey2<>(salvo, data), k -> ByteBuffer.allocate(2 * Float.BYTES * shotCount).order(ByteOrder.nativeOrder()));
                    double digiFreqHz = getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvo).getDigitFrequency();
                    IGate gate = getSettingsGenerator().getAcquisitionInformation().getSalvoAcquisitonInformation(salvo).getGate(data);
                    buffer.clear();
                    for (int shot : MathUtil.count(shotCount)) {
                        IFrameExtractor.IPeakData peakData = frameExtractor.extractPeakData(frame.getBufferView(frameInfo.getPeakDataAddress(frameId, salvo, data, shot), frameInfo.getPeakDataSize(frameId, salvo, data, shot)), salvo, data, shot);
                        if (peakData.isValid()) {
                            buffer.putFloat((float) (gate.getStart(shot) + peakData.getSampleIndex() / digiFreqHz));
                            buffer.putFloat(peakData.getValue());
                        } else {
                            buffer.putFloat(Float.POSITIVE_INFINITY);
                            buffer.putFloat(0);
                        }
                    }
                    buffer.flip();
                    final File file = peakRecordingFileMap.get(new MapKey2<>(salvo, data));
                    try (FileOutputStream os = new FileOutputStream(file, true)) {
                        os.getChannel().write(buffer);
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }

    }

    /**
     * For each pair, copies the temporary peak file next to destinationFile under the same name,
     * then deletes the temporary file. The copy is prefixed by a 20-byte block of frame count,
     * shot count, and amplitude min, max and reference.
     */
    private void finalizePeakRecording(final IFrameInfo frameInfo, final File destinationFile) {
        for (int salvo : frameInfo.getSalvoIds()) {
            for (int data : frameInfo.getDataIds(salvo)) {
                if (frameInfo.hasPeakData(salvo, data) || frameInfo.hasPeakEchoData(salvo, data)) {
                    final int shotCount = frameInfo.getShotCount(salvo);
                    final File peakFile = peakRecordingFileMap.get(new MapKey2<>(salvo, data));
                    try {
                        File destFile = new File(destinationFile.getParentFile(), peakFile.getName());
                        if (!destFile.exists()) {
                            destFile.createNewFile();
                        }
                        try (FileOutputStream dest = new FileOutputStream(destFile);
                             FileInputStream in = new FileInputStream(peakFile)) {
                            // Whole frames only: with 4 shots, each frame is 32 bytes, so a
                            // 320-byte file gives 10 frames.
                            int frameCount = (int) (in.getChannel().size() / (2 * Float.BYTES * shotCount));
                            // Large enough for both the 20-byte leading block and one frame: 1
                            // shot gives max(20, 8) = 20 bytes, 16 shots give 128.
                            ByteBuffer footer = ByteBuffer.allocate(Math.max(Integer.BYTES + 4 * Float.BYTES, 2 * Float.BYTES * shotCount));
                            footer.order(ByteOrder.nativeOrder());

                            float min, max, ref;
                            // More than one shot uses the PA sum amplitude range; a single shot
                            // uses the conventional amplitude range.
                            if (shotCount > 1) {
                                min = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMinValue();
                                max = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeMaxValue();
                                ref = (float) getFirmwareProperties().asFwStandardProperties().getPASumAmplitudeRefValue();
                            } else {
                                min = (float) getFirmwareProperties().asFwStandardProperties().getConvAmplitudeMinValue();
                                max = (float) getFirmwareProperties().asFwStandardProperties().getConvAmplitudeMaxValue();
                                ref = (float) getFirmwareProperties().asFwStandardProperties().getConvAmplitudeRefValue();
                            }

                            footer.clear();
                            footer.putInt(frameCount); //FrameCount
                            footer.putInt(shotCount); //Shotcount
                            footer.putFloat(min);
                            footer.putFloat(max);
                            footer.putFloat(ref);
                            footer.flip();
                            dest.getChannel().write(footer);
                            // Copies the records one frame at a time through the same buffer,
                            // limited to one frame's size.
                            for (int i = 0; i < frameCount; ++i) {
                                footer.clear();
                                footer.limit(2 * Float.BYTES * shotCount);
                                in.getChannel().read(footer);
                                footer.flip();
                                dest.getChannel().write(footer);
                            }
                        }
                        peakFile.delete();
                    } catch (IOException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
        }
        peakRecordingBufferMap.clear();
    }

    @Override
    public IFullSettingsData getCurrentSettings() {
        return currentFirwmareSupport.getSettingsGenerator().getCurrentSettings();
    }

    /**
     * Allocation goes through native code; the second argument is true only when not emulating.
     */
    @Override
    public ByteBuffer allocateBuffer(int bufferSize) {
        return NativeMethods.BufferAllocate(bufferSize, !useEmulation);
    }

    @Override
    public void releaseBuffer(ByteBuffer bb) {
        NativeMethods.BufferRelease(bb);
    }

    @Override
    public void configureAutoStopCondition(final IAutoStopCondition autoStopCondition) {
        this.autoStopCondition = autoStopCondition;
    }

    @Override
    public void clearAutoStopCondition() {
        this.autoStopCondition = null;
    }

    /**
     * Refreshes hardware calibration, then rebuilds the firmware's settings mapping. It re-applies
     * the current full settings through configure, which starts a new major id, so frames produced
     * before the change are rejected.
     */
    @Override
    public void updateSettingsMapping() {
        if (!hardwareCalibrationManager.refresh()) {
            throw new HALInternalException("Fail to update hardware calibration");
        }
        if (currentFirwmareSupport != null) {
            currentFirwmareSupport.getSettingsGenerator().updateSettingsMapping();
            // on reapplique le dernier setting pour reflecter les eventuels changements de mapping
            configure(getCurrentSettings());
        }
    }

    @Override
    public IPlatformConnection getPlatformConnnection() {
        throw new UnsupportedOperationException();
    }

    /**
     * The setting queries below need a selected firmware, as they go straight to its settings
     * generator.
     */
    @Override
    public double getSettingMaxValue(String settingName) {
        return currentFirwmareSupport.getSettingsGenerator().getSettingMaxValue(settingName);
    }

    @Override
    public double getSettingMinValue(String settingName) {
        return currentFirwmareSupport.getSettingsGenerator().getSettingMinValue(settingName);
    }

    @Override
    public boolean settingExists(String settingName) {
        return currentFirwmareSupport.getSettingsGenerator().settingExists(settingName);
    }

    @Override
    public ICalibrationManager getCalibrationManager() {
        return calibrationManager;
    }

    public void generateNativeCrash() {
        NativeMethods.generateNativeCrash();
    }

}

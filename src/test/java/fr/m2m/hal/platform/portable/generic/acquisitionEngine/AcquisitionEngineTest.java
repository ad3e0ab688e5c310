/*
 * JUnit tests that drive the acquisition engine through two shared static PlatformGekko instances.
 * The tests cover start, lock, unlock, pause, resume and stop cycles in the visualization,
 * lossless and recording modes. open() gives both platforms the same continuous trigger and two
 * salvoes, so every frame carries salvo ids 0 and 1 with peak data. After each test, finish()
 * stops a running acquisition, deletes the acquisition file and lifts any FIFO limit, so the next
 * test starts idle on the same objects. await() polls for up to five seconds, which is how every
 * test waits for frames or state that the engine produces asynchronously.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.cea.impact.core.KeyboardShortcuts;
import fr.hcm.client.HCMSystemStandIn;
import fr.m2m.hal.IAcquisitionEngine.EAcquisitionEvent;
import fr.m2m.hal.IFrame;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Supplier;

import static fr.m2m.hal.EAcquisitionMode.*;
import static fr.m2m.hal.EAcquisitionStatus.*;
import static org.junit.jupiter.api.Assertions.*;

/** The acquisition engine run through PlatformGekko with the device stand-in streaming frames. */
class AcquisitionEngineTest {
    /**
     * Static so that one directory serves the whole class: the hardware platform's configuration
     * copy, saved recordings, peak files and exported buffers all land here.
     */
    @TempDir
    static Path tmp;
    /** Hardware mode on a copy of platforms/ whose recording disk is always full. */
    private static PlatformGekko hw;
    /** Emulation mode on platforms/ (created last: the keyboard shortcuts act on it). */
    private static PlatformGekko p;

    /**
     * Runs once before any test. The platforms are built after the properties file is rewritten,
     * so the hardware platform reads the edited value.
     */
    @BeforeAll
    static void open() throws Exception {
        final Path props = AcquisitionInformationTest.copyGekko(tmp);
        // The regex accepts spaces around '=' and replaces whatever value follows. If the key were
        // absent, the text would stay unchanged and externalEventsAndDiskFull would not see
        // DISK_FULL.
        Files.writeString(props, Files.readString(props).replaceAll("StorageReservedFreeSpaceSize *= *\\S+", "StorageReservedFreeSpaceSize=1e15"));
        hw = open(tmp.toFile(), false);
        p = open(new File("platforms"), true);
    }

    /**
     * Selects and opens the STANDARD firmware, and only then calls configure, so the settings go
     * to an opened firmware.
     */
    private static PlatformGekko open(final File root, final boolean emulation) {
        final PlatformGekko g = new PlatformGekko(root, root, EnumMuxUS.MUX_64x64, emulation, new HCMSystemStandIn("ACQ"));
        g.selectFirmware(EnumFirmwareCategory.STANDARD);
        g.openFirmware();
        final FullSettingsDataGeneric s = new FullSettingsDataGeneric();
        // Continuous trigger with a timer frequency of 100 and a visualization timer frequency of
        // 25, so frames keep flowing with no software trigger.
        s.trigger = new ITrigger() {
            public ETriggerType getType() { return ETriggerType.CONTINUE; }
            public boolean isInhibActive() { return false; }
            public double getTimerFrequency() { return 100; }
            public double getVisualizationTimerFrequency() { return 25; }
            public int getCoderStep() { return 1; }
        };
        // The insertion order fixes the salvo ids: 0 is the phased-array salvo with 4 shots over
        // 16 channels, and 1 is the conventional salvo with 1 shot on 1 channel. The tests read
        // peaks and peak files by these ids.
        s.salvoes.add(salvo(true, 4, 16));
        s.salvoes.add(salvo(false, 1, 1));
        g.configure(s);
        return g;
    }

    /**
     * Every per-shot array (timeslots, gate delay and depth tables, beam balancing gains) is sized
     * by shots and filled for indices 0 to shots-1. Channels map to themselves on both emission
     * and reception.
     */
    private static Salvo salvo(final boolean pa, final int shots, final int channels) {
        final Salvo s = new Salvo(shots);
        s.fir = new FIROff();
        s.signalType = ESignalType.RF;
        s.prf = 0.001;
        s.samplingDepth = 5;
        final TransducerEmission e = new TransducerEmission();
        final TransducerReception r = new TransducerReception();
        e.isPhasedArray = r.isPhasedArray = pa;
        e.pulseTension = 50;
        e.pulseWidth = 0.1;
        e.centralFrequency = 5;
        r.samplingFrequency = 100;
        r.averageMode = EAverageMode.DISABLED;
        s.transducerEmission = e;
        s.transducerReception = r;
        // Peak detection is enabled, so frames carry the peak data that visualization checks with
        // hasPeakData and that recording writes to the peak files.
        final Gate g = new Gate(shots);
        g.thresholdType = IGate.EThresholdType.ABSOLUTE;
        g.peakDetectionMode = IGate.EPeakDetectionMode.PEAK_MAX;
        g.threshold = 20;
        g.decimationFactors.add(1);
        g.setSignalEnabled(1, true);
        g.setPeakEnabled(true);
        s.gates.add(g);
        for (int c = 0; c < channels; c++) {
            e.activeChannels.add(c);
            e.channelsMapping.put(c, c);
            r.activeChannels.add(c);
            r.channelsMapping.put(c, c);
        }
        // Every timeslot fires and receives all channels with zero delay. The gate uses delay 1
        // and depth 2 for every shot.
        for (int t = 0; t < shots; t++) {
            final Timeslot ts = new Timeslot();
            for (int c = 0; c < channels; c++) {
                ts.emissionActiveChannels.add(c);
                ts.emissionDelays.put(c, 0.);
                ts.receptionActiveChannels.add(c);
                ts.receptionDelays.put(c, 0.);
            }
            s.timeslots[t] = ts;
            g.delayTable[t] = 1;
            g.depthTable[t] = 2;
        }
        // One gain per shot, all zero by default.
        s.beamBalancingGains = new double[shots];
        return s;
    }

    /**
     * stop is guarded by isStarted because several tests end already stopped, some of them by
     * automatic stop. resetFifoMaxFrameCount undoes the limit set in acquisitionStatus.
     */
    @AfterEach
    void finish() {
        for (PlatformGekko g : new PlatformGekko[] {p, hw}) {
            if (g.isStarted()) {
                g.stop();
            }
            g.deleteAcquisitionFile();
            g.resetFifoMaxFrameCount();
        }
    }

    /**
     * Releases the platforms in the reverse order of open: close the firmware, unselect it, then
     * dispose.
     */
    @AfterAll
    static void close() {
        for (PlatformGekko g : new PlatformGekko[] {p, hw}) {
            g.closeFirmware();
            g.unselectFirmware();
            g.dispose();
        }
    }

    /**
     * Calls the supplier until it gives something other than null or Boolean.FALSE, resting
     * through AWorker.rest() between calls. This one rule covers both frame suppliers (null means
     * no frame yet) and boolean conditions. For example, lockVisualizationData returning null
     * twice and then a frame makes await return that frame, which is left locked for the caller to
     * unlock. After 5000 ms fail throws, so the generic return is never reached.
     */
    private static <T> T await(final Supplier<T> s) {
        for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end; AWorker.rest()) {
            final T t = s.get();
            if (t != null && !Boolean.FALSE.equals(t)) {
                return t;
            }
        }
        return fail("timeout");
    }

    /**
     * The frame header sits in the first 16 bytes. It supplies the frame id, frame size and
     * settings major and minor ids that the tests compare.
     */
    private static IHeaderCharacteristics header(final IFrame f) {
        return FrameCharacterizer.characterizeHeader(f.getBufferView(0, 16), 1);
    }

    /** Peak of a shot of the salvo's gate in a frame. */
    private static IFrameExtractor.IPeakData peak(final IFrameInfo info, final IFrameExtractor ex, final int id, final ByteBuffer frame, final int salvo, final int shot) {
        // Uses the first data id of the salvo and cuts an 8-byte slice at the peak address of that
        // shot. That is the same 8-byte record size the peak files use.
        final int d = info.getDataIds(salvo)[0];
        return ex.extractPeakData(frame.slice((int) info.getPeakDataAddress(id, salvo, d, shot), 8), salvo, d, shot);
    }

    /**
     * Checks the visualization lock protocol: one lock at a time, and the id and info queries are
     * valid only while a frame is locked. It also checks that pause and resume gate the flow,
     * since the frame after resume has a larger id.
     */
    @Test
    void visualization() {
        p.start(VISUALIZATION);
        final IFrame f = await(p::lockVisualizationData);
        final int id = p.getVisualizationLockedFrameId();
        assertEquals(id, header(f).getFrameId());
        final IFrameInfo info = p.getVisualizationLockedFrameInfo();
        assertArrayEquals(new int[] {0, 1}, info.getSalvoIds());
        assertTrue(info.hasPeakData(0, info.getDataIds(0)[0]) && info.hasPeakData(1, info.getDataIds(1)[0]));
        final ByteBuffer frame = f.getBufferView(0, header(f).getFrameSize());
        // Either of the first two phased-array shots is accepted, so the test does not depend on
        // which shot's peak passes the threshold of 20.
        assertTrue(peak(info, p.getVisualizationLockedFrameExtractor(), id, frame, 0, 0).isValid()
                || peak(info, p.getVisualizationLockedFrameExtractor(), id, frame, 0, 1).isValid());
        assertThrows(HALException.class, p::lockVisualizationData);
        p.unlockVisualizationData();
        assertThrows(HALException.class, p::unlockVisualizationData);
        assertThrows(HALException.class, p::getVisualizationLockedFrameId);
        // A second pause while already paused throws.
        p.pause();
        assertThrows(HALException.class, p::pause);
        p.resume();
        await(p::lockVisualizationData);
        assertTrue(p.getVisualizationLockedFrameId() > id);
        p.unlockVisualizationData();
        p.stop();
        // After stop, no mode remains.
        assertNull(p.getCurrentMode());
    }

    /**
     * Takes 20 lossless frames in a row and requires consecutive ids, proving that the lossless
     * path drops none while each frame is unlocked promptly.
     */
    @Test
    void lossless() {
        p.start(VISUALIZATION_WITH_LOSSLESS);
        assertTrue(p.getLosslessFrameAvailableCountMax() > 1);
        await(p::hasDataReady);
        int last = -1;
        for (int i = 0; i < 20; i++) {
            assertNotNull(await(p::lockLosslessFrame));
            // last stays negative only on the first pass, so the first frame's id is not checked.
            assertTrue(last < 0 || p.getLosslessLockedFrameId() == last + 1, "no frame lost");
            last = p.getLosslessLockedFrameId();
            assertNotNull(p.getLosslessLockedFrameInfo());
            assertNotNull(p.getLosslessLockedFrameExtractor());
            assertThrows(HALException.class, p::lockLosslessFrame);
            p.unlockLosslessFrame();
        }
        assertThrows(HALException.class, p::unlockLosslessFrame);
        assertTrue(p.getLosslessFrameAvailableCount() <= p.getLosslessFrameAvailableCountMax());
        // This mode marks nothing for recording, so the recording queue stays empty.
        assertEquals(0, p.getFrameToBeRecordedCount());
        p.stop();
        // After stop, the processed and unprocessed lossless counters both read zero.
        assertEquals(0, p.getLosslessFrameProcessedCount() + p.getLosslessFrameUnProcessedCount());
    }

    /**
     * Records every other lossless frame and remembers its id and its peak values. It then checks
     * the saved file and the peak files against these.
     */
    @Test
    void recording() throws Exception {
        p.start(RECORDING);
        final List<Integer> ids = new ArrayList<>();
        final List<Float> peaks = new ArrayList<>();
        final List<Float> paPeaks = new ArrayList<>();
        IFrameExtractor ex = null;
        // i = 0, 2, 4, 6, 8, 10 marks 6 frames, which gives 6 conventional peaks and 6 x 4 = 24
        // phased-array peaks.
        for (int i = 0; i < 12; i++) {
            final IFrame f = await(p::lockLosslessFrame);
            // The extractor of the last locked frame is kept and later reused to extract peaks
            // from frames read back from the file.
            ex = p.getLosslessLockedFrameExtractor();
            if (i % 2 == 0) {
                ids.add(p.getLosslessLockedFrameId());
                final ByteBuffer frame = f.getBufferView(0, header(f).getFrameSize());
                peaks.add(peak(p.getLosslessLockedFrameInfo(), ex, ids.get(ids.size() - 1), frame, 1, 0).getValue());
                for (int shot = 0; shot < 4; shot++) {
                    paPeaks.add(peak(p.getLosslessLockedFrameInfo(), ex, ids.get(ids.size() - 1), frame, 0, shot).getValue());
                }
                p.markLosslessLockedFrameIdToRecording();
            }
            p.unlockLosslessFrame();
        }
        p.stop();
        assertTrue(p.acquisitionFileExists());
        // The peak files data_peaks_<salvo>_<dataId>.bin are read afterwards from tmp, next to
        // rec.bin.
        final File saved = tmp.resolve("rec.bin").toFile();
        p.saveAcquisitionFile(saved);
        final int d;
        final int paData;
        try (IFrameAccess a = p.openDataFile(saved, null)) {
            d = a.getFrameInfo().getDataIds(1)[0];
            paData = a.getFrameInfo().getDataIds(0)[0];
            // Only marked frames are stored: 6 frames, in marking order and with the same ids.
            assertEquals(ids.size(), a.getAvailableFrameCount());
            for (int i = 0; i < ids.size(); i++) {
                final int id = a.getAvailableFrameId(i);
                assertEquals(ids.get(i), id);
                // The buffer is sized by the frame info for that id before the frame is read into
                // it.
                final ByteBuffer b = a.allocateBuffer((int) a.getFrameInfo().getFrameSize(id));
                a.readFrame(id, b);
                assertEquals(peaks.get(i), peak(a.getFrameInfo(), ex, id, b, 1, 0).getValue());
            }
        }
        // peak file of the conventional gate: 20 bytes of footer then one record (2 floats) per frame
        assertEquals(20 + 8 * ids.size(), tmp.resolve("data_peaks_1_" + d + ".bin").toFile().length());
        // peak file of the phased-array gate: one record per shot of each frame
        final ByteBuffer paFile = ByteBuffer.wrap(Files.readAllBytes(tmp.resolve("data_peaks_0_" + paData + ".bin"))).order(ByteOrder.nativeOrder());
        // 20 + 8 x 24 = 212 bytes. The footer starts with the frame count (6) and the shot count
        // (4) as native-order ints.
        assertEquals(20 + 8 * paPeaks.size(), paFile.capacity());
        assertEquals(ids.size(), paFile.getInt(0));
        assertEquals(4, paFile.getInt(4));
        for (int i = 0; i < paPeaks.size(); i++) {
            // Each record's peak value is its second float, at offset 4. For example, i = 5 is
            // shot 1 of the second marked frame, at byte 20 + 40 + 4 = 64.
            assertEquals(paPeaks.get(i), paFile.getFloat(20 + 8 * i + 4));
        }
    }

    /**
     * Runs three recording variants in turn (plain, started paused, snapshot) on the same
     * platform. Each phase deals with its own acquisition file.
     */
    @Test
    void recordingModes() throws Exception {
        p.start(RECORDING); // no frame marked: saved without peak files
        p.stop();
        p.saveAcquisitionFile(tmp.resolve("unmarked.bin").toFile());
        assertTrue(tmp.resolve("unmarked.bin").toFile().exists());

        // Starting in RECORDING_PAUSED leaves the platform paused with the coders frozen. A
        // software trigger still yields a visualization frame, but no lossless frame is offered
        // until resume, and resume turns the mode into RECORDING.
        p.start(RECORDING_PAUSED);
        assertTrue(p.isPaused());
        final int time = p.getCoderValue(3); // coder 3 counts time while the coders run
        Thread.sleep(20);
        assertEquals(time, p.getCoderValue(3)); // the coders wait for the resume
        assertTrue(p.doOneTrigger()); // the paused device still answers a software trigger
        await(p::lockVisualizationData);
        p.unlockVisualizationData();
        // While paused, lockLosslessFrame returns null rather than throwing.
        assertNull(p.lockLosslessFrame());
        p.resume();
        assertEquals(RECORDING, p.getCurrentMode());
        await(p::lockLosslessFrame);
        p.markLosslessLockedFrameIdToRecording();
        p.unlockLosslessFrame();
        p.stop();
        assertTrue(p.acquisitionFileExists());
        // The file is deleted here so that the snapshot phase proves its own file is created.
        p.deleteAcquisitionFile();
        assertFalse(p.acquisitionFileExists());

        // In snapshot mode, one marked frame is enough for the recording to stop by itself. The
        // platform then reports the automatic stop and is no longer started.
        p.start(RECORDING_SNAPSHOT);
        await(p::lockLosslessFrame);
        p.markLosslessLockedFrameIdToRecording();
        p.unlockLosslessFrame();
        await(() -> p.lockLosslessFrame() == null && p.isRecordStoppedAutomatically());
        assertFalse(p.isStarted());
        assertTrue(p.acquisitionFileExists());
        // tmp is an existing directory, and saving to it throws HALException.
        assertThrows(HALException.class, () -> p.saveAcquisitionFile(tmp.toFile()));
    }

    /**
     * The engine polls the registered condition. Flipping the flag in the one-element array, which
     * the lambda can read because the array reference is effectively final, makes the recording
     * stop automatically. Once the condition is cleared, a new recording keeps running after a
     * frame.
     */
    @Test
    void autoStopCondition() {
        final boolean[] reached = {false};
        p.configureAutoStopCondition(() -> reached[0]);
        p.start(RECORDING);
        await(p::lockLosslessFrame);
        p.unlockLosslessFrame();
        reached[0] = true;
        await(() -> p.lockLosslessFrame() == null && p.isRecordStoppedAutomatically());
        assertFalse(p.isStarted());
        p.deleteAcquisitionFile();
        p.clearAutoStopCondition();
        p.start(RECORDING);
        await(p::lockLosslessFrame);
        p.unlockLosslessFrame();
        assertTrue(p.isStarted());
    }

    /**
     * Coder values go through bulk and single-index setters. Index 3 counts time, so its set value
     * is never asserted.
     */
    @Test
    void coders() throws Exception {
        p.setCoderValues(new int[] {1, 2, 3, 4, 5});
        // Passing null makes getCoderValues allocate an array. Later calls pass values so that
        // array is filled again.
        final int[] values = p.getCoderValues(null);
        assertArrayEquals(new int[] {1, 2, 5}, new int[] {values[0], values[1], values[4]}); // coder 3 counts time
        p.setCoderValue(1, 20);
        assertEquals(20, p.getCoderValue(1));
        assertEquals(5, p.getCoderValue(4));
        // Coder 0 becomes 1 + 3 = 4, and coder 1 becomes 20 - 5 = 15.
        p.incrementCoderValue(0, 3);
        p.decrementCoderValue(1, 5);
        assertArrayEquals(new int[] {4, 15}, Arrays.copyOf(p.getCoderValues(values), 2));
        assertTrue(p.resetCoder(1));
        assertArrayEquals(new int[] {4, 0}, Arrays.copyOf(p.getCoderValues(values), 2));
        p.resetAllCoders();
        assertEquals(0, p.getCoderValue(0) + p.getCoderValue(4));
        // Index 5 is out of range and raises HALInvalidValueException. A four-value array is
        // refused with HALInternalException.
        assertThrows(HALInvalidValueException.class, () -> p.resetCoder(5));
        assertThrows(HALInternalException.class, () -> p.setCoderValues(new int[4]));
        p.start(VISUALIZATION);
        final int time = p.getHardwareTimestamp();
        Thread.sleep(20);
        // The hardware timestamp advances within 20 ms while started.
        assertTrue(p.getHardwareTimestamp() > time);
    }

    /**
     * Capping the FIFO at 2 frames while lossless frames are not consumed leads to MEMORY_FULL,
     * and lifting the cap clears it. A second cap lets the stream fail (checkStream returns -1),
     * and after stop the status reports LOSSLESS_STREAM_ERROR.
     */
    @Test
    void acquisitionStatus() {
        p.start(VISUALIZATION_WITH_LOSSLESS);
        assertEquals(NO_ERROR, p.checkAcquisitionStatus());
        assertTrue(p.doOneTrigger());
        p.setFifoMaxFrameCount(2);
        await(() -> p.checkAcquisitionStatus() == MEMORY_FULL);
        p.resetFifoMaxFrameCount();
        assertEquals(NO_ERROR, p.checkAcquisitionStatus());
        p.setFifoMaxFrameCount(2);
        await(() -> p.getDataProvider().checkStream() == -1);
        p.stop();
        assertEquals(LOSSLESS_STREAM_ERROR, p.checkAcquisitionStatus());
    }

    /**
     * A partial PRF change on salvo 1 (from 0.001 to 0.0005) raises the settings minor id by
     * exactly one. Disabling the data stream raises the major id by one, and the mode stays
     * VISUALIZATION in both cases.
     */
    @Test
    void partialConfigurationWhileStarted() {
        p.start(VISUALIZATION);
        final IHeaderCharacteristics before = header(await(p::lockVisualizationData));
        p.unlockVisualizationData();
        p.configurePartial(new IPartialSettingsPRF() {
            public int getSalvoIdx() { return 1; }
            public double getPRF() { return 0.0005; }
        });
        await(() -> {
            // Every frame locked while polling is unlocked, including frames that still carry the
            // old settings. Otherwise the next lockVisualizationData would throw.
            final IFrame f = p.lockVisualizationData();
            final boolean updated = f != null && header(f).getSettingsMinorId() == before.getSettingsMinorId() + 1;
            if (f != null) {
                p.unlockVisualizationData();
            }
            return updated;
        });
        p.configurePartial((IPartialSettingsDataStreamEnabled) () -> false);
        assertEquals(VISUALIZATION, p.getCurrentMode());
        assertEquals(before.getSettingsMajorId() + 1, header(await(p::lockVisualizationData)).getSettingsMajorId());
        p.unlockVisualizationData();
    }

    /**
     * Uses hw, which was opened with emulation false. With external events enabled, a decrement of
     * coder 0 is reported as a PauseEvent and pauses the acquisition, and the increment back
     * resumes it. Recording then hits the reserved free space of 1e15 from open() at once, so it
     * reports DISK_FULL and stops automatically.
     */
    @Test
    void externalEventsAndDiskFull() {
        hw.enableExternalAcquisitionEvents(true);
        hw.start(VISUALIZATION);
        assertEquals(EAcquisitionEvent.NoEvent, hw.getExternalAcquisitionEvent());
        hw.decrementCoderValue(0, 1);
        assertEquals(EAcquisitionEvent.PauseEvent, hw.getExternalAcquisitionEvent());
        assertTrue(hw.isPaused());
        hw.incrementCoderValue(0, 1);
        assertEquals(EAcquisitionEvent.ResumeEvent, hw.getExternalAcquisitionEvent());
        assertFalse(hw.isPaused());
        assertEquals(NO_ERROR, hw.checkAcquisitionStatus());
        hw.stop();
        hw.start(RECORDING);
        assertEquals(DISK_FULL, hw.checkAcquisitionStatus());
        assertTrue(hw.isRecordStoppedAutomatically());
    }

    /**
     * With a visualization frame locked and no lossless frame locked, exportAllBuffers writes only
     * the locked display frame, at least one frame-size long. The keyboard shortcuts act on p, the
     * last platform created.
     */
    @Test
    void exportsAndShortcuts() throws Exception {
        p.start(VISUALIZATION_WITH_LOSSLESS);
        final IFrame f = await(p::lockVisualizationData);
        p.exportAllBuffers(tmp.toFile());
        assertTrue(tmp.resolve("displayFrame#locked.bin").toFile().length() >= header(f).getFrameSize());
        assertFalse(tmp.resolve("losslessFrame#locked.bin").toFile().exists());
        p.unlockVisualizationData();
        assertTrue(KeyboardShortcuts.fire("HALPP - export FramePool Stats"));
        assertTrue(KeyboardShortcuts.fire("Export HDPD Context"));
        for (String name : new String[] {"Pool", "Display"}) {
            // The context files written by the shortcut are read under GEK_APP_HOME and deleted,
            // so a later run does not find stale files.
            final File context = new File(System.getenv("GEK_APP_HOME") + "\\log\\runtime\\HAL\\HPDP_" + name + ".txt");
            assertTrue(Files.readString(context.toPath()).contains("settingsId="));
            assertTrue(context.delete());
        }
        // Stopping coder time freezes coder 3 for 20 ms, and starting it again makes it advance.
        KeyboardShortcuts.fire("DP - Stop Coder Time");
        final int time = p.getCoderValue(3);
        Thread.sleep(20);
        assertEquals(time, p.getCoderValue(3));
        KeyboardShortcuts.fire("DP - Start Coder Time");
        Thread.sleep(20);
        assertTrue(p.getCoderValue(3) > time);
    }
}

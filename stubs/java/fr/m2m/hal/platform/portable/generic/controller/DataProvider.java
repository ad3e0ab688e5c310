// Stand-in for the acquisition board (device and driver): session, flash slots read from
// stubs/device/flash.properties, EEPROM (for the life of the process), coders and pause flags in memory, K7, and the frame stream of DESIGN.md.
package fr.m2m.hal.platform.portable.generic.controller;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

public class DataProvider implements IDataProvider {
    private static final int SLOT_COUNT = 8;
    private static final int CODER_COUNT = 5;
    private static final int TIME_CODER = 3;
    private static final int FRAME_PERIOD_MS = 5;

    private final Properties flash = new Properties();
    /** kept for the life of the process, as the board's EEPROM outlives a platform object */
    private static final Map<Integer, byte[]> eeproms = new HashMap<>();
    private final int[] coders = new int[CODER_COUNT];
    private boolean sessionOpened;
    private int slot = -1;
    private boolean k7Configured;
    private boolean started;
    private boolean paused;
    private boolean pauseFromCoder;
    private boolean codersRunning;
    private boolean timerRunning = true;
    private long startTimeMs;
    private long timeCoderSinceMs;
    private Thread device;
    private ByteBuffer settings;
    private ByteBuffer ring;
    private int head;
    private int filled;
    private int frameId;
    private boolean dropped;
    private long streamStartMs;
    private long monitorMs;
    private long frameMs;
    private long bytesTotal;
    private long bytesSinceMonitor;
    private float peakRate;
    private float peakRateSinceMonitor;
    private float maxFill;
    private float maxFillSinceMonitor;

    public DataProvider(final int platformId, final int cpuRevision) {
        try (InputStream in = new FileInputStream("stubs/device/flash.properties")) {
            flash.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public synchronized EDPCSessionError openSession(final int jvmPid, final int id, final boolean reset) {
        if (id >= SLOT_COUNT) {
            return EDPCSessionError.DPC_Session_GenericError;
        }
        if (reset || (id >= 0 && id != slot)) { // FPGA (re)programmed from the slot
            slot = id;
            started = false;
            settings = null;
            frameId = 0;
        }
        sessionOpened = true;
        return EDPCSessionError.DPC_Session_NoError;
    }

    @Override
    public synchronized boolean isSessionOpened() {
        return sessionOpened;
    }

    @Override
    public synchronized boolean closeSession() {
        started = false;
        ring = null;
        sessionOpened = false;
        return true;
    }

    @Override
    public synchronized boolean startAcquisition() {
        if (!sessionOpened) {
            return false;
        }
        started = true;
        startTimeMs = System.currentTimeMillis();
        if (device == null) {
            device = new Thread(this::run, "Device stand-in");
            device.setDaemon(true);
            device.start();
        }
        return true;
    }

    private void run() {
        while (true) {
            synchronized (this) {
                if (!started) {
                    device = null;
                    return;
                }
                if (!paused) {
                    writeFrame();
                }
            }
            try {
                Thread.sleep(FRAME_PERIOD_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public synchronized boolean triggerAcquisition() {
        if (!started || ring == null) {
            return false;
        }
        writeFrame();
        return true;
    }

    @Override
    public synchronized boolean stopAcquisition() {
        started = false;
        return true;
    }

    @Override
    public synchronized int timerAcquisition() {
        return started ? (int) (System.currentTimeMillis() - startTimeMs) : 0;
    }

    @Override
    public synchronized boolean beginStream(final ByteBuffer mirror) {
        ring = mirror.duplicate().order(ByteOrder.nativeOrder());
        head = 0;
        filled = 0;
        dropped = false;
        streamStartMs = monitorMs = frameMs = System.currentTimeMillis();
        bytesTotal = bytesSinceMonitor = 0;
        peakRate = peakRateSinceMonitor = maxFill = maxFillSinceMonitor = 0;
        return true;
    }

    @Override
    public synchronized int updateStream(final int length) {
        filled -= length;
        return filled;
    }

    @Override
    public synchronized int checkStream() {
        return dropped ? -1 : filled;
    }

    @Override
    public synchronized boolean resetStorageManager() {
        head = 0;
        filled = 0;
        dropped = false;
        return true;
    }

    @Override
    public synchronized boolean endStream() {
        ring = null;
        return true;
    }

    /** Writes the next frame into the ring: header and block descriptors of the settings, then synthesised data. */
    private void writeFrame() {
        if (ring == null || settings == null) {
            return;
        }
        final int blockCount = settings.getShort(14);
        final int headerSize = 16 + 16 * blockCount;
        int size = headerSize;
        for (int b = 16; b < headerSize; b += 16) {
            final int dataSize = settings.getShort(b + 4) == 0 ? 2 * settings.getShort(b + 6) * settings.getInt(b + 8) : 8 * settings.getShort(b + 6);
            size = Math.max(size, settings.getInt(b + 12) + dataSize);
        }
        final int capacity = ring.capacity() / size * size;
        final int id = frameId++;
        if (filled + size > capacity) {
            dropped = true;
            return;
        }
        ring.put(head, settings, 0, headerSize);
        ring.putInt(head, size);
        ring.putInt(head + 4, id);
        for (int b = 16; b < headerSize; b += 16) {
            final int salvo = settings.getShort(b);
            final int data = settings.getShort(b + 2);
            final int samples = settings.getInt(b + 8);
            final int at = head + settings.getInt(b + 12);
            for (int shot = 0; shot < settings.getShort(b + 6); shot++) {
                // an echo moving with frame and shot, sometimes beyond the block
                final int position = (id * 3 + shot * 2 + salvo * 5) % (samples + samples / 4 + 1);
                final int amplitude = 8000 + (id * 37 + shot * 101 + data * 13) % 8000;
                if (settings.getShort(b + 4) == 0) {
                    for (int i = 0; i < samples; i++) {
                        ring.putShort(at + 2 * (shot * samples + i), echo(amplitude, i - position));
                    }
                } else {
                    int index = -1;
                    short max = 0;
                    for (int i = 0; i < samples; i++) {
                        if (echo(amplitude, i - position) > max) {
                            max = echo(amplitude, i - position);
                            index = i;
                        }
                    }
                    final boolean found = max >= amplitude / 2;
                    ring.putInt(at + 8 * shot, found ? index : -1);
                    ring.putFloat(at + 8 * shot + 4, found ? max : 0);
                }
            }
        }
        head = (head + size) % capacity;
        filled += size;
        final long now = System.currentTimeMillis();
        bytesTotal += size;
        bytesSinceMonitor += size;
        final float rate = rate(size, Math.max(1, now - frameMs));
        peakRate = Math.max(peakRate, rate);
        peakRateSinceMonitor = Math.max(peakRateSinceMonitor, rate);
        maxFill = Math.max(maxFill, 100f * filled / capacity);
        maxFillSinceMonitor = Math.max(maxFillSinceMonitor, 100f * filled / capacity);
        frameMs = now;
    }

    private static short echo(final int amplitude, final int distance) {
        return (short) Math.round(amplitude * Math.exp(-distance * distance / 8.0));
    }

    private static float rate(final long bytes, final long ms) {
        return ms <= 0 ? 0 : bytes / 1024f / (ms / 1000f);
    }

    @Override
    public synchronized boolean monitorStream(final FloatBuffer monitorView) {
        final long now = System.currentTimeMillis();
        monitorView.put(0, rate(bytesTotal, now - streamStartMs));
        monitorView.put(1, rate(bytesSinceMonitor, now - monitorMs));
        monitorView.put(2, peakRate);
        monitorView.put(3, peakRateSinceMonitor);
        monitorView.put(4, maxFill);
        monitorView.put(5, maxFillSinceMonitor);
        bytesSinceMonitor = 0;
        peakRateSinceMonitor = 0;
        maxFillSinceMonitor = 0;
        monitorMs = now;
        return true;
    }

    @Override
    public synchronized boolean updateSettings(final ByteBuffer mirrorAssign, final int offsetAssignIdValue, final int lengthAssign,
                                               final ByteBuffer mirrorResult, final int offsetResultId, final int lengthResult) {
        settings = ByteBuffer.allocate(lengthAssign).order(ByteOrder.nativeOrder());
        settings.put(0, mirrorAssign, offsetAssignIdValue, lengthAssign);
        if (mirrorResult != null) {
            mirrorResult.put(offsetResultId, settings, 0, lengthResult);
        }
        return true;
    }

    @Override
    public synchronized int getVersion() {
        return getFlashVersion(slot);
    }

    @Override
    public synchronized int getTimestamp() {
        return getFlashTimestamp(slot);
    }

    @Override
    public int getFlashVersion(final int id) {
        return Integer.parseInt(flash.getProperty("slot" + id + ".version", "0"));
    }

    @Override
    public int getFlashTimestamp(final int id) {
        return Integer.parseInt(flash.getProperty("slot" + id + ".timestamp", "0"));
    }

    // Sensors of an idle board (degrees Celsius, millivolts)
    @Override
    public int getTemperature() {
        return 45;
    }

    @Override
    public int getVccint() {
        return 1000;
    }

    @Override
    public int getVccaux() {
        return 1800;
    }

    /** Folds the running time coder (milliseconds) into its register. */
    private void foldTimeCoder() {
        final long now = System.currentTimeMillis();
        if (codersRunning && timerRunning) {
            coders[TIME_CODER] += (int) (now - timeCoderSinceMs);
        }
        timeCoderSinceMs = now;
    }

    @Override
    public synchronized boolean getCoderValues(final ByteBuffer mirror) {
        foldTimeCoder();
        for (int i = 0; i < mirror.capacity() / Integer.BYTES; i++) {
            mirror.putInt(i * Integer.BYTES, i < CODER_COUNT ? coders[i] : 0);
        }
        return true;
    }

    @Override
    public synchronized boolean setCoderValues(final ByteBuffer mirror, final int coderMask) {
        foldTimeCoder();
        for (int i = 0; i < CODER_COUNT; i++) {
            if ((coderMask & (1 << i)) != 0) {
                coders[i] = mirror.getInt(i * Integer.BYTES);
            }
        }
        return true;
    }

    @Override
    public synchronized boolean resetCoder(final int mask) {
        foldTimeCoder();
        for (int i = 0; i < CODER_COUNT; i++) {
            if ((mask & (1 << i)) != 0) {
                coders[i] = 0;
            }
        }
        return true;
    }

    /** Moving a coder forward resumes the acquisition, backward pauses it, when enabled. */
    @Override
    public synchronized boolean incrementCoder(final int id, final int step) {
        coders[id] += step;
        paused = paused && !pauseFromCoder;
        return true;
    }

    @Override
    public synchronized boolean decrementCoder(final int id, final int step) {
        coders[id] -= step;
        paused = paused || pauseFromCoder;
        return true;
    }

    @Override
    public synchronized boolean startStopCoder(final boolean start) {
        foldTimeCoder();
        codersRunning = start;
        return true;
    }

    @Override
    public synchronized boolean startStopTimer(final boolean start) {
        foldTimeCoder();
        timerRunning = start;
        return true;
    }

    @Override
    public synchronized boolean isAcquisitionPaused() {
        return paused;
    }

    @Override
    public synchronized boolean setAcquisitionPause(final boolean pause) {
        paused = pause;
        return true;
    }

    @Override
    public synchronized boolean setAcquisitionPauseResumeFromCoderEnable(final boolean enable) {
        pauseFromCoder = enable;
        return true;
    }

    @Override
    public synchronized boolean isAcquisitionStarted() {
        return started;
    }

    private static byte[] eeprom(final int id, final int end) {
        byte[] e = eeproms.getOrDefault(id, new byte[0]);
        if (e.length < end) {
            final int erased = e.length;
            e = Arrays.copyOf(e, end);
            Arrays.fill(e, erased, end, (byte) 0xFF);
            eeproms.put(id, e);
        }
        return e;
    }

    @Override
    public boolean writeEprom(final int id, final ByteBuffer bb, final int offset, final int size) {
        synchronized (eeproms) {
            bb.get(0, eeprom(id, offset + size), offset, size);
        }
        return true;
    }

    @Override
    public boolean readEprom(final int id, final ByteBuffer bb, final int offset, final int size) {
        synchronized (eeproms) {
            bb.put(0, eeprom(id, offset + size), offset, size);
        }
        return true;
    }

    @Override
    public synchronized boolean K7Reset() {
        k7Configured = false;
        return sessionOpened;
    }

    @Override
    public synchronized boolean K7Configure() {
        k7Configured = sessionOpened;
        return k7Configured;
    }

    @Override
    public boolean K7Initialize() {
        return K7Reset() && K7Configure();
    }

    @Override
    public synchronized boolean isK7Ready() {
        return k7Configured;
    }

    @Override
    public synchronized int getK7Version() {
        return k7Configured ? Integer.parseInt(flash.getProperty("k7.version")) : 0;
    }

    @Override
    public synchronized int getK7Timestamp() {
        return k7Configured ? Integer.parseInt(flash.getProperty("k7.timestamp")) : 0;
    }

    @Override
    public int getK7Temperature() {
        return 50;
    }

    @Override
    public int getK7Vccint() {
        return 1000;
    }

    @Override
    public int getK7Vccaux() {
        return 1800;
    }

    @Override
    public int getK7Vccbram() {
        return 1000;
    }
}

// Stand-in for the high-performance data processing library (native post-processing of frames): a context keeps
// the frame layout of the settings it was made for; processing turns a firmware frame into a software frame.
package fr.m2m.tools;

import java.io.FileWriter;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public final class HighPerformanceDataProcessing {
    private static final Map<Long, Context> contexts = new HashMap<>();
    private static long lastContext;
    private static int users;

    private static final class Context {
        int frameFwSize;
        int frameSwSize;
        short settingsMajorId;
        short settingsMinorId;
        int salvoCount;
        long processedCount;
    }

    private HighPerformanceDataProcessing() {
    }

    public static synchronized void HPDP_Initialize() {
        users++;
    }

    public static synchronized void HPDP_Terminate() {
        if (--users == 0) {
            contexts.clear();
        }
    }

    public static synchronized long HPDP_CreateContext(final int frameFwSize, final int frameSwSize, final short settingsMajorId,
                                                       final short settingsMinorId, final int salvoCount) {
        final Context c = new Context();
        c.frameFwSize = frameFwSize;
        c.frameSwSize = frameSwSize;
        c.settingsMajorId = settingsMajorId;
        c.settingsMinorId = settingsMinorId;
        c.salvoCount = salvoCount;
        contexts.put(++lastContext, c);
        return lastContext;
    }

    public static synchronized void HPDP_ReleaseContext(final long context) {
        contexts.remove(context);
    }

    /** Lays the firmware frame out as a software frame (copied unless both are the same buffer, zeros after it). */
    public static synchronized boolean HPDP_ProcessFrame(final long context, final ByteBuffer frameFw, final ByteBuffer frameSw) {
        final Context c = contexts.get(context);
        if (c == null) {
            return false;
        }
        frameSw.clear();
        if (frameSw != frameFw) {
            frameSw.put(0, frameFw, 0, c.frameFwSize);
        }
        for (int i = c.frameFwSize; i < c.frameSwSize; i++) {
            frameSw.put(i, (byte) 0);
        }
        frameSw.limit(Math.max(c.frameFwSize, c.frameSwSize));
        c.processedCount++;
        return true;
    }

    public static synchronized boolean HPDP_ExportContext(final long context, final String fileName) {
        final Context c = contexts.get(context);
        if (c == null) {
            return false;
        }
        try (FileWriter writer = new FileWriter(fileName)) {
            writer.write("settingsId=" + c.settingsMajorId + "." + c.settingsMinorId + "\nframeFwSize=" + c.frameFwSize
                    + "\nframeSwSize=" + c.frameSwSize + "\nsalvoCount=" + c.salvoCount + "\nprocessedFrames=" + c.processedCount + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return true;
    }
}

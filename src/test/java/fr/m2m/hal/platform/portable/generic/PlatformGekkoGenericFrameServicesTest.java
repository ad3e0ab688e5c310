/*
 * Writes synthetic frames in native byte order: a 16-byte header, three 16-byte block descriptors,
 * then a signal block at offset 64, a peak-echo block at 76 and a peak block at 100. The frame
 * services then open, read, merge and filter files of such frames. Every peak record stores values
 * derived from the frame id, so peak extraction proves which frame's bytes were actually read,
 * even after merging renumbers the frames.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.IHAL;
import fr.m2m.hal.access.CaptureFrameExtractorFactory;
import fr.m2m.hal.access.IFrameAccess;
import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Set;

import static org.junit.jupiter.api.Assertions.*;

class PlatformGekkoGenericFrameServicesTest {
    /* header + 3 descriptors, signal block (salvo 0, data 1, 3 shots x 2 samples), peak echo (salvo 0, data 0, 3 shots), peak (salvo 1, data 0, 2 shots) */
    private static final int SIZE = 16 + 3 * 16 + 12 + 24 + 16;
    private final PlatformGekkoGenericFrameServices services = new PlatformGekkoGenericFrameServices();

    @TempDir
    File dir;

    private static void block(final ByteBuffer b, final int salvo, final int data, final int type, final int shots, final int samples, final int offset) {
        // Each descriptor is 16 bytes: salvo, data, type and shot count as shorts, then sample
        // count and payload offset as ints.
        b.putShort((short) salvo).putShort((short) data).putShort((short) type).putShort((short) shots).putInt(samples).putInt(offset);
    }

    /** Peak record of shot s of frame id: sample index 10 id + s (shot 1 of the echo block: none), value id + s / 10. */
    private static ByteBuffer frame(final int id) {
        final ByteBuffer b = ByteBuffer.allocate(SIZE).order(ByteOrder.nativeOrder());
        // The settings major 7 and minor 2 are what characterizeHeader reads back.
        b.putInt(SIZE).putInt(id).putShort((short) 7).putShort((short) 2).putShort((short) 1).putShort((short) 3);
        block(b, 0, 1, 0, 3, 2, 64);
        block(b, 0, 0, 2, 3, 1, 76);
        block(b, 1, 0, 1, 2, 1, 100);
        // The signal bytes from 64 to 75 are skipped and stay zero, as allocate leaves them.
        b.position(76);
        for (int s = 0; s < 3; s++) {
            // Shot 1 of the echo block stores -1, which the extractor reports as invalid; for
            // frame 5, shot 2 stores index 52 and value 5.2.
            b.putInt(s == 1 ? -1 : 10 * id + s).putFloat(id + s / 10f);
        }
        for (int s = 0; s < 2; s++) {
            // For frame 5, shot 1 of the salvo 1 peak block stores index 51 and value 5.1.
            b.putInt(10 * id + s).putFloat(id + s / 10f);
        }
        // Flip sets the limit to the written 116 bytes and rewinds the buffer for writing to the
        // channel.
        return b.flip();
    }

    private File file(final String name, final int... ids) throws IOException {
        final File f = new File(dir, name);
        try (FileOutputStream os = new FileOutputStream(f)) {
            for (int id : ids) {
                // Frames are written back to back, so a file is a plain concatenation of frames.
                os.getChannel().write(frame(id));
            }
        }
        return f;
    }

    private static int[] ids(final IFrameAccess access) {
        final int[] res = new int[access.getAvailableFrameCount()];
        for (int i = 0; i < res.length; i++) {
            res[i] = access.getAvailableFrameId(i);
        }
        return res;
    }

    /** Reads the frame and answers {peak-echo sample index of shot 2, peak value of salvo 1 shot 1}. */
    private static float[] peaks(final IFrameAccess access, final int frameId) throws IOException {
        final ByteBuffer b = access.allocateBuffer((int) access.getFrameInfo().getFrameSize(frameId));
        access.readFrame(frameId, b);
        final IFrameInfo info = access.getFrameInfo();
        final IFrameExtractor ex = new CaptureFrameExtractorFactory(FrameCharacterizer.characterizeFrame(b, access.getFrameVersion())).create();
        // The slices use the addresses and sizes from the frame info, so a wrong offset would read
        // another block's records.
        final IFrameExtractor.IEchoData echo = ex.extractPeakEchoData(b.slice((int) info.getPeakEchoDataAddress(frameId, 0, 0), (int) info.getPeakEchoDataSize(frameId, 0, 0)), 0, 0);
        final IFrameExtractor.IPeakData peak = ex.extractPeakData(b.slice((int) info.getPeakDataAddress(frameId, 1, 0, 1), (int) info.getPeakDataSize(frameId, 1, 0, 1)), 1, 0, 1);
        assertFalse(echo.isValid(1));
        assertTrue(echo.isValid(2) && peak.isValid());
        return new float[] {echo.getSampleIndex(2), peak.getValue()};
    }

    @Test
    void openDataFile() throws IOException {
        try (IFrameAccess access = services.openDataFile(file("a.bin", 4, 5, 6), null)) {
            assertArrayEquals(new int[] {4, 5, 6}, ids(access));
            assertEquals(1, access.getFrameVersion());
            final IFrameInfo info = access.getFrameInfo();
            assertEquals(SIZE, info.getFrameSize(5));
            assertArrayEquals(new int[] {0, 1}, info.getSalvoIds());
            assertArrayEquals(new int[] {1, 0}, info.getDataIds(0));
            assertTrue(info.hasPeakEchoData(0, 0) && info.hasPeakData(1, 0));
            assertFalse(info.hasPeakData(0, 0) || info.hasPeakEchoData(0, 1) || info.hasPeakData(0, 1));
            assertEquals(3, info.getShotCount(0));
            assertEquals(76, info.getPeakEchoDataAddress(5, 0, 0));
            assertEquals(24, info.getPeakEchoDataSize(5, 0, 0));
            // 108 is the peak block offset 100 plus one 8-byte record for shot 1.
            assertEquals(108, info.getPeakDataAddress(5, 1, 0, 1));

            final ByteBuffer b = access.allocateBuffer(2 * SIZE);
            access.readFrame(5, b);
            // The buffer holds two frames, but reading sets the limit to that frame's size.
            assertEquals(SIZE, b.limit());
            // ByteBuffer equality compares the remaining bytes, so this checks the frame was
            // copied byte for byte.
            assertEquals(frame(5), b);
            assertArrayEquals(new float[] {52, 5.1f}, peaks(access, 5));
            assertThrows(HALInvalidValueException.class, () -> access.readFrame(7, b));
            // Salvo 0, data 0 has only a peak-echo block, so asking for its peak data is refused.
            assertThrows(HALInvalidValueException.class, () -> info.getPeakDataAddress(5, 0, 0, 0));
        }
    }

    @Test
    void characterizerReadsAtPositionWithoutMovingIt() {
        // Two frames back to back, positioned at the second; the characterizer must read frame 9
        // relative to that position.
        final ByteBuffer b = ByteBuffer.allocate(2 * SIZE).order(ByteOrder.nativeOrder()).put(frame(1)).put(frame(9));
        b.position(SIZE);
        final IHeaderCharacteristics h = FrameCharacterizer.characterizeHeader(b, 1);
        assertEquals(9, h.getFrameId());
        assertEquals(7, h.getSettingsMajorId());
        assertEquals(2, h.getSettingsMinorId());
        // The block offset stays relative to the frame start (100), not to the buffer start.
        assertEquals(100, FrameCharacterizer.characterizeFrame(b, 1).getBlockOffset(2));
        assertEquals(SIZE, b.position());
    }

    @Test
    void truncatedFileIsRefused() throws IOException {
        final File f = file("t.bin", 1, 2);
        // Cutting 10 bytes leaves the second frame short of payload, and cutting 98 bytes leaves
        // only 18 of its bytes; both files are refused.
        for (int cut : new int[] {10, SIZE - 18}) {
            try (FileChannel c = FileChannel.open(f.toPath(), StandardOpenOption.WRITE)) {
                c.truncate(c.size() - cut);
            }
            assertThrows(IOException.class, () -> services.openDataFile(f, null));
        }
    }

    @Test
    void mergeDataFiles() throws IOException {
        final File a = file("a.bin", 0, 1, 2);
        final File b = file("b.bin", 1, 4);
        final File out = new File(dir, "merged.bin");
        // The ids of b are shifted by one past the last id of a: 2 + 1 = 3, so b's frames 1 and 4
        // become 4 and 7.
        final IHAL.IMergeResult res = services.mergeDataFiles(out, List.<IHAL.IMergeInput>of(() -> a, () -> b), null);
        assertTrue(res.isMergeOk());
        assertEquals(0, res.getFirstFrameId(a));
        assertEquals(2, res.getLastFrameId(a));
        assertEquals(3, res.getFirstFrameId(b));
        assertEquals(7, res.getLastFrameId(b));
        try (IFrameAccess access = services.openDataFile(out, null)) {
            assertArrayEquals(new int[] {0, 1, 2, 4, 7}, ids(access));
            // Merged frame 7 still carries frame 4's payload, so its peaks are 42 and 4.1.
            assertArrayEquals(new float[] {42, 4.1f}, peaks(access, 7));
        }
    }

    @Test
    void generateNewDataFiles() throws IOException {
        final File a = file("a.bin", 3, 4, 5, 6);
        // Rewrites a in place, keeping only frames 4 and 6.
        assertTrue(services.generateNewDataFiles(a, Set.of(4, 6), null));
        try (IFrameAccess access = services.openDataFile(a, null)) {
            assertArrayEquals(new int[] {4, 6}, ids(access));
            assertArrayEquals(new float[] {62, 6.1f}, peaks(access, 6));
        }
        // A null id set or a null file answers false instead of throwing.
        assertFalse(services.generateNewDataFiles(a, null, null));
        assertFalse(services.generateNewDataFiles(null, Set.of(4), null));
    }
}

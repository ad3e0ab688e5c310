/*
 * Decodes the fixed 16-byte frame header and the 16-byte block descriptors that follow it. Reads
 * use absolute offsets from the buffer's position on a native-order duplicate, so the caller's
 * position, limit and order are left as they were. Header copies the six header fields at
 * construction; Frame extends it and also copies each block's fields into an int array. The
 * frameVersion arguments are not read, so one layout serves every version.
 */
package fr.m2m.hal.access.frame.standard;

import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Reads the header (and block descriptors) of a frame in native byte order, starting at the buffer's position,
 * without moving it.
 */
public final class FrameCharacterizer {
    public static final int HEADER_SIZE = 16;
    public static final int BLOCK_DESCRIPTOR_SIZE = 16;

    private FrameCharacterizer() {
    }

    public static int positionFrameIdFromHeader(final int frameVersion) {
        // Byte 4 for every version, the same offset Header reads the frame id from.
        return 4;
    }

    public static IHeaderCharacteristics characterizeHeader(final ByteBuffer frame, final int frameVersion) {
        // The duplicate shares the bytes but has its own position and order, so setting native
        // order here leaves the caller's buffer unchanged.
        return new Header(frame.duplicate().order(ByteOrder.nativeOrder()));
    }

    public static IFrameCharacteristics characterizeFrame(final ByteBuffer frame, final int frameVersion) {
        return new Frame(frame.duplicate().order(ByteOrder.nativeOrder()));
    }

    private static class Header implements IHeaderCharacteristics {
        private final int frameSize;
        private final int frameId;
        private final short settingsMajorId;
        private final short settingsMinorId;
        private final int frameVersion;
        private final int blockCount;

        Header(final ByteBuffer b) {
            final int p = b.position();
            // Fields sit at offsets 0, 4, 8, 10, 12 and 14, which adds up to the 16 bytes of
            // HEADER_SIZE.
            frameSize = b.getInt(p);
            frameId = b.getInt(p + 4);
            settingsMajorId = b.getShort(p + 8);
            settingsMinorId = b.getShort(p + 10);
            // The short fields are sign-extended, so a stored value above 32767 reads as negative.
            frameVersion = b.getShort(p + 12);
            blockCount = b.getShort(p + 14);
        }

        @Override
        public int getFrameSize() {
            return frameSize;
        }

        @Override
        public int getFrameId() {
            return frameId;
        }

        @Override
        public short getSettingsMajorId() {
            return settingsMajorId;
        }

        @Override
        public short getSettingsMinorId() {
            return settingsMinorId;
        }

        @Override
        public int getFrameVersion() {
            return frameVersion;
        }

        @Override
        public int getBlockCount() {
            return blockCount;
        }
    }

    private static class Frame extends Header implements IFrameCharacteristics {
        /* per block: salvo_id, data_id, type, shot_count, offset (sample_count is not read) */
        private final int[][] blocks;

        Frame(final ByteBuffer b) {
            super(b);
            // The buffer must hold HEADER_SIZE + blockCount × 16 bytes from its position, or the
            // absolute gets throw IndexOutOfBoundsException.
            blocks = new int[getBlockCount()][];
            for (int i = 0; i < blocks.length; i++) {
                // Descriptor i starts 16 + 16i bytes past the position, so block 2 starts at byte
                // 48.
                final int p = b.position() + HEADER_SIZE + i * BLOCK_DESCRIPTOR_SIZE;
                // The shorts come from descriptor offsets 0, 2, 4 and 6, and the block offset int
                // from offset 12.
                blocks[i] = new int[] {b.getShort(p), b.getShort(p + 2), b.getShort(p + 4), b.getShort(p + 6), b.getInt(p + 12)};
            }
        }

        @Override
        public int getBlockSalvoId(final int block) {
            return blocks[block][0];
        }

        @Override
        public int getBlockDataId(final int block) {
            return blocks[block][1];
        }

        @Override
        public int getBlockType(final int block) {
            return blocks[block][2];
        }

        @Override
        public int getBlockShotCount(final int block) {
            return blocks[block][3];
        }

        @Override
        public int getBlockOffset(final int block) {
            return blocks[block][4];
        }
    }
}

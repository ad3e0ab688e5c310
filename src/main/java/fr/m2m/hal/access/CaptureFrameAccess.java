/*
 * Indexes a file of back-to-back frames at construction by walking from header to header. Each
 * header gives the frame size, which is used both to check that the frame fits in the file and to
 * step to the next frame. The first frame's header and block descriptors build the shared
 * IFrameInfo and fix the version used for all later headers. readFrame looks up the stored
 * position and size by frame id and fills the caller's buffer through the same positional read
 * helper. The channel stays open until close.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.access.frame.IHeaderCharacteristics;
import fr.m2m.hal.access.frame.standard.FrameCharacterizer;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Frames of a data file (frames back to back, native byte order); the layout is read from the first frame. */
public class CaptureFrameAccess implements IFrameAccess {
    private final FileChannel channel;
    private final List<Integer> frameIds = new ArrayList<>();
    /* frame id -> {file position, frame size} */
    private final Map<Integer, long[]> frames = new HashMap<>();
    private IFrameInfo frameInfo;
    private int frameVersion;

    public CaptureFrameAccess(final File dataFile, final IGeneralPlatformProperties prop) throws IOException {
        channel = FileChannel.open(dataFile.toPath(), StandardOpenOption.READ);
        try {
            final ByteBuffer header = allocateBuffer(FrameCharacterizer.HEADER_SIZE);
            final long fileSize = channel.size();
            long position = 0;
            while (position < fileSize) {
                header.clear();
                read(header, position);
                final IHeaderCharacteristics h = FrameCharacterizer.characterizeHeader(header, frameVersion);
                // A size below the header size would stop position from advancing, and the frame
                // must end inside the file. For example, in a 100-byte file a frame at 64 claiming
                // 48 bytes reaches 112 and is rejected.
                if (h.getFrameSize() < FrameCharacterizer.HEADER_SIZE || position + h.getFrameSize() > fileSize) {
                    throw new IOException("Invalid or truncated frame at " + position + " in " + dataFile);
                }
                if (frameInfo == null) {
                    frameVersion = h.getFrameVersion();
                    // Header plus descriptors is read only for the first frame: with 3 blocks that
                    // is 16 + 3 × 16 = 64 bytes.
                    final ByteBuffer descriptors = allocateBuffer(FrameCharacterizer.HEADER_SIZE + h.getBlockCount() * FrameCharacterizer.BLOCK_DESCRIPTOR_SIZE);
                    read(descriptors, position);
                    frameInfo = new CaptureFrameInfo(FrameCharacterizer.characterizeFrame(descriptors, frameVersion), prop);
                }
                frameIds.add(h.getFrameId());
                // A repeated frame id is listed twice in frameIds, but the map keeps only the
                // later position.
                frames.put(h.getFrameId(), new long[] {position, h.getFrameSize()});
                position += h.getFrameSize();
            }
        } catch (IOException | RuntimeException e) {
            channel.close();
            throw e;
        }
    }

    /** Fills the buffer from its position to its limit with the file bytes at the given position, then flips it. */
    private void read(final ByteBuffer buffer, final long position) throws IOException {
        // A positional read leaves the channel's own position alone. The loop repeats because one
        // read may return fewer bytes than remain, and -1 means the file ended early.
        long p = position;
        while (buffer.hasRemaining()) {
            final int n = channel.read(buffer, p);
            if (n < 0) {
                throw new EOFException("Truncated frame at " + position);
            }
            p += n;
        }
        // Callers clear the buffer first, so after the flip the position is 0 and the limit is the
        // number of bytes read.
        buffer.flip();
    }

    @Override
    public int getAvailableFrameCount() {
        return frameIds.size();
    }

    @Override
    public int getAvailableFrameId(final int index) {
        return frameIds.get(index);
    }

    @Override
    public IFrameInfo getFrameInfo() {
        return frameInfo;
    }

    @Override
    public void readFrame(final int frameId, final ByteBuffer buffer) throws IOException {
        final long[] frame = frames.get(frameId);
        if (frame == null) {
            throw new HALInvalidValueException("frameId", frameId);
        }
        buffer.clear();
        // The limit caps the read at exactly this frame; a buffer with less capacity than the
        // frame size makes limit throw IllegalArgumentException.
        buffer.limit((int) frame[1]);
        read(buffer, frame[0]);
    }

    @Override
    public ByteBuffer allocateBuffer(final int size) {
        // A direct buffer in native order, the same order FrameCharacterizer and the extractor
        // read with.
        return ByteBuffer.allocateDirect(size).order(ByteOrder.nativeOrder());
    }

    @Override
    public int getFrameVersion() {
        return frameVersion;
    }

    @Override
    public void close() throws IOException {
        channel.close();
    }
}

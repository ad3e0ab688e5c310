package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.platform.portable.generic.IPlatformBufferProvider;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;

/**
 * The ring of frame slots the board streams lossless frames into, read frame by frame by the extractors.
 */
public class RingBuffer {
    private static final int FRAME_COUNT_MAX = 64;
    private static final int RING_SIZE_MAX = 64 << 20;

    private final IDataProvider dataProvider;
    private final IPlatformBufferProvider bufferProvider;
    private ByteBuffer mirror;
    private int frameSize;
    private int readPosition;
    private boolean started;

    public RingBuffer(final IDataProvider dataProvider, final IPlatformBufferProvider bufferProvider,
                      final IGeneralPlatformProperties generalProperties) {
        this.dataProvider = dataProvider;
        this.bufferProvider = bufferProvider;
    }

    /** Allocates the ring for frames of {@code frameSize} bytes. */
    public synchronized void initialize(final int frameSize, final int frameVersion) {
        release();
        this.frameSize = frameSize;
        mirror = bufferProvider.allocateBuffer(Math.max(2, Math.min(FRAME_COUNT_MAX, RING_SIZE_MAX / frameSize)) * frameSize);
    }

    public synchronized boolean isInitialized() {
        return mirror != null;
    }

    /** Hands the ring to the board, empty. */
    public synchronized void start() {
        if (!started && mirror != null) {
            readPosition = 0;
            started = dataProvider.beginStream(mirror);
        }
    }

    public synchronized void stop() {
        if (started) {
            dataProvider.endStream();
            started = false;
        }
    }

    /** Discards the frames not read yet. */
    public synchronized void clear() {
        dataProvider.resetStorageManager();
        readPosition = 0;
    }

    /** Restarts the stream after the board dropped a frame on a full ring. */
    public void recover() {
        clear();
    }

    public synchronized void release() {
        stop();
        if (mirror != null) {
            bufferProvider.releaseBuffer(mirror);
            mirror = null;
        }
    }

    public synchronized int getFrameCountMax() {
        return mirror == null ? 0 : mirror.capacity() / frameSize;
    }

    public synchronized int getLosslessFrameCountAvailable() {
        return started ? dataProvider.updateStream(0) / frameSize : 0;
    }

    /** Copies the oldest frame of the ring into a frame of the pool and frees its slot; null when none is ready. */
    synchronized ByteBuffer readFrame(final IFrameGeneratorPool pool) {
        if (!started || dataProvider.updateStream(0) < frameSize) {
            return null;
        }
        final ByteBuffer frame;
        try {
            frame = pool.getFrame();
        } catch (HALOutOfMemoryException e) {
            return null;
        }
        frame.put(0, mirror, readPosition, frameSize).limit(frameSize);
        readPosition = (readPosition + frameSize) % mirror.capacity();
        dataProvider.updateStream(frameSize);
        return frame;
    }
}

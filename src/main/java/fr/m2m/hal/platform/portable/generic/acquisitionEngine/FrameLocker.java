package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * Holds the newest visualization frame until it is taken; an older frame goes back to the pool.
 */
public class FrameLocker {
    private final IFrameGeneratorPool frameGeneratorPool;
    private ByteBuffer frame;

    public FrameLocker(final IFrameGeneratorPool frameGeneratorPool) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    public synchronized void put(final ByteBuffer newFrame) {
        clear();
        frame = newFrame;
    }

    /** Takes the held frame, or null. */
    public synchronized ByteBuffer get() {
        final ByteBuffer taken = frame;
        frame = null;
        return taken;
    }

    public synchronized int size() {
        return frame == null ? 0 : 1;
    }

    public synchronized void clear() {
        if (frame != null) {
            frameGeneratorPool.setFrameAsAvailable(frame);
            frame = null;
        }
    }
}

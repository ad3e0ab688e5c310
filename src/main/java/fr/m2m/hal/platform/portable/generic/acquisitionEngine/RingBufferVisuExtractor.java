/*
 * Worker step that moves the ring's oldest ready frame into the FrameLocker; unlike the lossless
 * extractor, it makes no memory check before reading.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * Moves the frames of the ring to the visualization locker, which keeps the newest.
 */
public class RingBufferVisuExtractor extends AWorker {
    private final IFrameGeneratorPool frameGeneratorPool;
    private final RingBuffer ringBuffer;
    private final FrameLocker frameLocker;

    public RingBufferVisuExtractor(final IFrameGeneratorPool frameGeneratorPool, final RingBuffer ringBuffer,
                                   final FrameLocker frameLocker) {
        super("HAL visualization extractor");
        this.frameGeneratorPool = frameGeneratorPool;
        this.ringBuffer = ringBuffer;
        this.frameLocker = frameLocker;
    }

    @Override
    boolean work() {
        // Null when the ring is not streaming, holds less than a full frame, or the pool cannot
        // allocate; false then reports that no work was done.
        final ByteBuffer frame = ringBuffer.readFrame(frameGeneratorPool);
        if (frame == null) {
            return false;
        }
        frameLocker.put(frame);
        return true;
    }
}

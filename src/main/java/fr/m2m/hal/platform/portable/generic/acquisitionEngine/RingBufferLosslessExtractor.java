/*
 * Worker step that pulls frames one at a time from the shared RingBuffer into the FIFO of
 * unprocessed frames. Each call to work() checks the health monitor first and then asks the ring
 * to copy its oldest frame into a pool buffer. The boolean result tells whether a frame was moved.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * Moves every frame of the ring to the FIFO of frames to process, while the FIFOs are within their limits.
 */
public class RingBufferLosslessExtractor extends AWorker {
    private final IFrameGeneratorPool frameGeneratorPool;
    private final RingBuffer ringBuffer;
    private final IFramePool framesUnprocessed;
    private final HealthMonitor healthMonitor;

    public RingBufferLosslessExtractor(final IFrameGeneratorPool frameGeneratorPool, final RingBuffer ringBuffer,
                                       final IFramePool framesUnprocessed, final HealthMonitor healthMonitor) {
        super("HAL lossless extractor");
        this.frameGeneratorPool = frameGeneratorPool;
        this.ringBuffer = ringBuffer;
        this.framesUnprocessed = framesUnprocessed;
        this.healthMonitor = healthMonitor;
    }

    @Override
    boolean work() {
        // While memory is overloaded, nothing is read, so frames stay in the ring instead of
        // growing the FIFO.
        if (healthMonitor.memoryOverloadDetected()) {
            return false;
        }
        final ByteBuffer frame = ringBuffer.readFrame(frameGeneratorPool);
        if (frame == null) {
            return false;
        }
        framesUnprocessed.addFrame(frame);
        return true;
    }
}

/*
 * Recycles direct, native-order frame buffers of one size. getFrame reuses the most recently
 * returned buffer or allocates a new one, and setFrameAsAvailable takes buffers back.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

public class FrameGeneratorPool implements IFrameGeneratorPool {
    private final HealthMonitor healthMonitor;
    private final Deque<ByteBuffer> available = new ArrayDeque<>();
    private int frameSize;

    public FrameGeneratorPool(final HealthMonitor healthMonitor) {
        this.healthMonitor = healthMonitor;
    }

    @Override
    public synchronized void initializeFrameSize(final int frameSize) {
        // A new size drops every pooled buffer because none fits any more; setting the same size
        // again keeps them.
        if (frameSize != this.frameSize) {
            this.frameSize = frameSize;
            available.clear();
        }
    }

    @Override
    public synchronized ByteBuffer getFrame() {
        ByteBuffer frame = available.pollFirst();
        if (frame == null) {
            // New allocation is refused with HALOutOfMemoryException while a FIFO is over its
            // limit; reusing a pooled buffer is still allowed.
            if (healthMonitor.memoryOverloadDetected()) {
                throw new HALOutOfMemoryException();
            }
            frame = ByteBuffer.allocateDirect(frameSize).order(ByteOrder.nativeOrder());
        }
        // Resets position and limit, so a reused buffer starts empty.
        frame.clear();
        return frame;
    }

    @Override
    public synchronized void setFrameAsAvailable(final ByteBuffer frame) {
        // Buffers of another capacity, such as those issued before a size change, are dropped, not
        // pooled.
        if (frame.capacity() == frameSize) {
            available.addFirst(frame);
        }
    }

    @Override
    public synchronized void clear() {
        available.clear();
    }
}

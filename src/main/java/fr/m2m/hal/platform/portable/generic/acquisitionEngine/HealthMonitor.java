package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

/**
 * Watches the frame FIFOs against their limits: sizes in MiB from the platform properties, or a frame count set by
 * the caller.
 */
public class HealthMonitor {
    private static final double MIB = 1 << 20;

    private final IFramePool framesUnprocessed;
    private final IFramePool framesProcessed;
    private final IFramePool framesToWrite;
    private final PlatformGekkoGenericProperties properties;
    private int unprocessedCountMax;
    private int processedCountMax;
    private int toWriteCountMax;
    private int frameCountMax = -1;

    public HealthMonitor(final IFramePool framesUnprocessed, final IFramePool framesProcessed, final IFramePool framesToWrite,
                         final IHCMSystem hcmSystem, final PlatformGekkoGenericProperties properties) {
        this.framesUnprocessed = framesUnprocessed;
        this.framesProcessed = framesProcessed;
        this.framesToWrite = framesToWrite;
        this.properties = properties;
    }

    /** Converts the FIFO size limits into frame counts for frames of {@code frameSize} bytes. */
    public synchronized void initialize(final int frameSize) {
        unprocessedCountMax = (int) (properties.getFifoFrameUnprocessedSizeMax() * MIB / frameSize);
        processedCountMax = (int) (properties.getFifoFrameProcessedSizeMax() * MIB / frameSize);
        toWriteCountMax = (int) (properties.getFifoFameToWriteSizeMax() * MIB / frameSize);
    }

    public synchronized boolean memoryOverloadDetected() {
        return framesUnprocessed.size() > (frameCountMax < 0 ? unprocessedCountMax : frameCountMax)
                || framesProcessed.size() > (frameCountMax < 0 ? processedCountMax : frameCountMax)
                || framesToWrite.size() > (frameCountMax < 0 ? toWriteCountMax : frameCountMax);
    }

    /** Limits every FIFO to {@code frameCount} frames. */
    public synchronized void setMaxFrameCount(final int frameCount) {
        frameCountMax = frameCount;
    }

    /** Back to the limits of the platform properties. */
    public synchronized void resetMaxFrameCount() {
        frameCountMax = -1;
    }
}

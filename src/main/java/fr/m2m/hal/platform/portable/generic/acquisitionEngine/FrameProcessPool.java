/*
 * Runs on its AWorker thread and moves frames one at a time, in arrival order, from the
 * unprocessed FIFO through FrameProcessor into the processed FIFO. Settings updates, context
 * clearing and export go to the same processor, whose synchronized methods serialize them with
 * processing.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.nio.ByteBuffer;

/**
 * Processes the lossless frames in order, from the FIFO of frames to process to the FIFO of processed frames.
 */
public class FrameProcessPool extends AWorker {
    private final IFrameGeneratorPool frameGeneratorPool;
    private final IFramePool framesUnprocessed;
    private final IFramePool framesProcessed;
    private final FrameProcessor frameProcessor;
    /**
     * Holds the frame already taken but not yet processed, so a frame that hit a memory failure is
     * retried, not lost or reordered.
     */
    private ByteBuffer pending;

    public FrameProcessPool(final IFrameGeneratorPool frameGeneratorPool, final IFramePool framesUnprocessed,
                            final IFramePool framesProcessed, final IGeneralPlatformProperties generalProperties) {
        super("HAL frame processing");
        this.frameGeneratorPool = frameGeneratorPool;
        this.framesUnprocessed = framesUnprocessed;
        this.framesProcessed = framesProcessed;
        this.frameProcessor = new FrameProcessor(frameGeneratorPool, generalProperties);
    }

    public void updatePostProcessing(final IFullSettingsDataGeneric settings, final short settingsMajorId,
                                     final short settingsMinorId, final IFirmwareGenericSupport fwSupport) {
        frameProcessor.updatePostProcessing(settings, settingsMajorId, settingsMinorId, fwSupport);
    }

    public void clearContextSettings() {
        frameProcessor.clearContextSettings();
    }

    public void exportContext(final String directory, final String name) {
        frameProcessor.exportContext(directory, name);
    }

    @Override
    boolean work() {
        if (pending == null) {
            pending = framesUnprocessed.popFrame();
        }
        if (pending == null) {
            return false;
        }
        final ByteBuffer processed;
        try {
            // With no buffer free for a larger software frame, work answers false: the worker
            // rests 1 ms and then retries the same pending frame.
            processed = frameProcessor.processFrame(pending);
        } catch (HALOutOfMemoryException e) {
            return false;
        }
        // A source frame copied into a new buffer goes back to the pool; a frame processed in
        // place is forwarded instead, so it must not.
        if (processed != pending) {
            frameGeneratorPool.setFrameAsAvailable(pending);
        }
        framesProcessed.addFrame(processed);
        pending = null;
        return true;
    }
}

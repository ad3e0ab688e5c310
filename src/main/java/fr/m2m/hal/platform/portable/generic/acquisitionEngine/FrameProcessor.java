package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.HighPerformanceDataProcessing;

import java.nio.ByteBuffer;

/**
 * Post-processes firmware frames into software frames through a processing context of the current settings.
 */
public class FrameProcessor {
    private final IFrameGeneratorPool frameGeneratorPool;
    private long context;
    private int frameSwSize;

    public FrameProcessor(final IFrameGeneratorPool frameGeneratorPool, final IGeneralPlatformProperties generalProperties) {
        this.frameGeneratorPool = frameGeneratorPool;
    }

    public synchronized void updatePostProcessing(final IFullSettingsDataGeneric settings, final short settingsMajorId,
                                                  final short settingsMinorId, final IFirmwareGenericSupport fwSupport) {
        clearContextSettings();
        final IAcquisitionInformationEx information = fwSupport.getSettingsGenerator().getAcquisitionInformation();
        frameSwSize = information.getFrameSwSize();
        context = HighPerformanceDataProcessing.HPDP_CreateContext(information.getFrameFwSize(), frameSwSize,
                settingsMajorId, settingsMinorId, settings.getSalvoes().size());
    }

    public synchronized void clearContextSettings() {
        if (context != 0) {
            HighPerformanceDataProcessing.HPDP_ReleaseContext(context);
            context = 0;
        }
    }

    /**
     * Answers the processed frame: the frame itself when the software frame fits in it, else a new frame of the pool.
     */
    public synchronized ByteBuffer processFrame(final ByteBuffer frame) {
        if (context == 0) {
            return frame;
        }
        final ByteBuffer processed = frameSwSize > frame.capacity() ? frameGeneratorPool.getFrame() : frame;
        HighPerformanceDataProcessing.HPDP_ProcessFrame(context, frame, processed);
        return processed;
    }

    /** Writes the processing context to {@code directory + "HPDP_" + name + ".txt"}. */
    public synchronized void exportContext(final String directory, final String name) {
        HighPerformanceDataProcessing.HPDP_ExportContext(context, directory + "HPDP_" + name + ".txt");
    }
}

/*
 * Acquisition control of a platform: start in a mode, stop, pause and resume, and poll the status
 * and external events. Frames are reached through two lock/unlock pairs, one for visualization
 * data and one for lossless frames, each with getters for the locked frame's id, info and
 * extractor. Example locks a lossless frame, marks it for recording and unlocks it, then after
 * stop saves the recorded frames to a file.
 */
package fr.m2m.hal;

import fr.m2m.hal.access.IFrameExtractor;
import fr.m2m.hal.access.IFrameInfo;

import java.io.File;

public interface IPlatformAcquisitionEngine {
    void start(EAcquisitionMode mode);

    void stop();

    void pause();

    void resume();

    boolean isStarted();

    boolean isPaused();

    EAcquisitionMode getCurrentMode();

    EAcquisitionStatus checkAcquisitionStatus();

    IAcquisitionEngine.EAcquisitionEvent getExternalAcquisitionEvent();

    void enableExternalAcquisitionEvents(boolean enable);

    boolean doOneTrigger();

    boolean hasDataReady();

    IFrame lockVisualizationData();

    void unlockVisualizationData();

    int getVisualizationLockedFrameId();

    IFrameInfo getVisualizationLockedFrameInfo();

    IFrameExtractor getVisualizationLockedFrameExtractor();

    /**
     * Example treats a null return as no frame available yet and retries later.
     */
    IFrame lockLosslessFrame();

    void unlockLosslessFrame();

    int getLosslessLockedFrameId();

    IFrameInfo getLosslessLockedFrameInfo();

    IFrameExtractor getLosslessLockedFrameExtractor();

    void markLosslessLockedFrameIdToRecording();

    int getLosslessFrameAvailableCount();

    int getLosslessFrameAvailableCountMax();

    boolean acquisitionFileExists();

    void saveAcquisitionFile(File destinationFile);

    void deleteAcquisitionFile();

    void configureAutoStopCondition(IAutoStopCondition autoStopCondition);

    void clearAutoStopCondition();

    void setFifoMaxFrameCount(int targetValue);

    void resetFifoMaxFrameCount();
}

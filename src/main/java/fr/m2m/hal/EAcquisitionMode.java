/*
 * Acquisition modes; isRecordingMode is true only for the three RECORDING variants.
 */
package fr.m2m.hal;

public enum EAcquisitionMode {
    VISUALIZATION, VISUALIZATION_WITH_LOSSLESS, RECORDING, RECORDING_PAUSED, RECORDING_SNAPSHOT;

    public boolean isRecordingMode() {
        return this == RECORDING || this == RECORDING_PAUSED || this == RECORDING_SNAPSHOT;
    }
}

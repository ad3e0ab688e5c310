/*
 * Tells whether calibration applies; Type names UT and PA gain.
 */
package fr.m2m.hal.calibration;

public interface ICalibrationManager {

    enum Type {
        UT_GAIN, PA_GAIN
    }

    boolean isCalibrated();
}

/*
 * Touch screen presence and its test, linearization and calibration modes.
 */
package fr.m2m.hal.platform;

public interface ITouchScreenProperties {
    boolean hasTestMode();

    boolean hasLinearizationMode();

    boolean hasCalibrationMode();

    boolean hasTouchScreen();
}

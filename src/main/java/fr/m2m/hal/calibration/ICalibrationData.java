/*
 * Gives the values of a calibration table as an array of doubles.
 */
package fr.m2m.hal.calibration;

public interface ICalibrationData {
    double[] getData();
}

package fr.m2m.hal.calibration;

/** Unit conversion of a calibration table: dB to dB, dB to linear. */
public enum CalibrationDataType {
    dB2dB, dB2lin
}

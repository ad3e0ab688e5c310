package fr.m2m.hal.calibration;

import java.util.Date;

/**
 * A calibration table read from the hardware. The table describes input range (min, max, step) mapped to
 * output range (min, max, step) in the given unit conversion; only its values are used here.
 */
public class CalibrationData implements ICalibrationData {
    private final double[] data;

    public CalibrationData(final boolean calibrated, final Date date, final CalibrationDataType type,
                           final double inputMin, final double inputMax, final double inputStep,
                           final double outputMin, final double outputMax, final double outputStep, final short[] data) {
        this.data = new double[data.length];
        for (int i = 0; i < data.length; i++) {
            this.data[i] = data[i];
        }
    }

    @Override
    public double[] getData() {
        return data;
    }

    /** Values rounded to the nearest short. */
    public static short[] toArrayOfShort(final double[] values) {
        final short[] res = new short[values.length];
        for (int i = 0; i < values.length; i++) {
            res[i] = (short) Math.round(values[i]);
        }
        return res;
    }
}

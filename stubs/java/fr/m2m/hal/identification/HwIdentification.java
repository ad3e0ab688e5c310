// Stand-in for the board's identification memory: identification values read from
// stubs/device/identification.properties, calibration date (none at first) kept in memory for the life of the process.
package fr.m2m.hal.identification;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Date;
import java.util.Properties;

public final class HwIdentification {

    /** Date written by a calibration reset: the board is not calibrated. */
    private static final long NOT_CALIBRATED_DATE = 946681200000L;

    private static HwIdentification instance;

    private final Properties values = new Properties();
    private Date calibrationDate;

    private HwIdentification() {
        try (InputStream in = new FileInputStream("stubs/device/identification.properties")) {
            values.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static synchronized HwIdentification get() {
        if (instance == null) {
            instance = new HwIdentification();
        }
        return instance;
    }

    private int value(final String name) {
        return Integer.parseInt(values.getProperty(name));
    }

    public int getPlatformId() {
        return value("platformId");
    }

    public int getCPURevision() {
        return value("cpuRevision");
    }

    public int getOSRevision() {
        return value("osRevision");
    }

    public int getPlatformRevision() {
        return value("platformRevision");
    }

    public int getTemperatureCutSensorRevision() {
        return value("temperatureCutSensorRevision");
    }

    public int getTouchScreenRevision() {
        return value("touchScreenRevision");
    }

    public synchronized boolean isCalibrated() {
        return calibrationDate != null && calibrationDate.getTime() > NOT_CALIBRATED_DATE;
    }

    public synchronized Date getCalibrationDate() {
        return calibrationDate;
    }

    public synchronized boolean setCalibrationDate(final Date date) {
        calibrationDate = date;
        return true;
    }

    /** Test setter: changes the CPU revision answered from now on. */
    public void setCPURevision(final int revision) {
        values.setProperty("cpuRevision", Integer.toString(revision));
    }
}

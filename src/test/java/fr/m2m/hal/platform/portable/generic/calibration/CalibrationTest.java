/*
 * Tests calibration at two levels: through the CalibrationManager of each platform, and directly
 * on EEPROM blocks over a DataProvider. setCalibrationTable with false applies a table in memory
 * only, and reloadCalibration brings back the default. With true, the table persists, so
 * hasCalibration, a reload, a refresh and even a newly created platform all see it. The EEPROM
 * state outlives one platform object, so each test resets what it persisted. Opening the firmware
 * validates the conv HT tables against the configured maximum tension.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.hcm.client.HCMSystemStandIn;
import fr.m2m.hal.calibration.CalibrationData;
import fr.m2m.hal.calibration.CalibrationDataType;
import fr.m2m.hal.calibration.ICalibrationManager.Type;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.controller.DataProvider;
import fr.m2m.hal.platform.portable.generic.controller.DataProviderLogWrapper;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.PlatformMantis;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class CalibrationTest {
    /**
     * Relative to the working directory. Every platform here except those in
     * openChecksEachConvTable reads this tree.
     */
    private static final File ROOT = new File("platforms");

    /**
     * Every table uses the dB2dB type with the same fixed constructor arguments; only the values
     * change.
     */
    private static CalibrationData table(final short[] values) {
        return new CalibrationData(true, null, CalibrationDataType.dB2dB, 0, 40, 1, 0, 400, 1, values);
    }

    /**
     * t[i] = i x step, cast to short. ramp(41, 10) runs from 0 to 400, and index 40 holds 400.
     */
    private static short[] ramp(final int count, final int step) {
        final short[] t = new short[count];
        for (int i = 0; i < count; i++) {
            t[i] = (short) (i * step);
        }
        return t;
    }

    @Test
    void hardwareCalibrationThroughCalibrationManager() {
        final PlatformGekko g = new PlatformGekko(ROOT, ROOT, EnumMuxUS.MUX_64x64, true, new HCMSystemStandIn("G"));
        g.selectFirmware(EnumFirmwareCategory.STANDARD);
        g.openFirmware();
        try {
            final CalibrationManager cm = (CalibrationManager) g.getCalibrationManager();
            assertTrue(cm.canBeCalibrated(Type.UT_GAIN) && cm.canBeCalibrated(Type.PA_GAIN));
            // UT gain has two tables and PA gain has one. Channels 0 to 1 use UT table 0 and
            // channels 2 to 3 use table 1.
            assertEquals(2, cm.getCalibrationTableCount(Type.UT_GAIN));
            assertEquals(1, cm.getCalibrationTableCount(Type.PA_GAIN));
            // defaults from Calibration/convGain_db2db_3-4.csv, linearized in dB (channels 2, 3)
            assertFalse(cm.hasCalibration(Type.UT_GAIN, 1));
            // The default table holds 396 at index 40, and a gain of 40 on channel 3 linearizes to
            // 39.6. Channel 0 uses table 0, where 2.5 gives 2.45.
            assertEquals(396, cm.getCalibrationTable(Type.UT_GAIN, 1).getData()[40]);
            assertEquals(39.6, g.linearizeConvAnalogicGain(3, 40), 1e-9);
            assertEquals(2.45, g.linearizeConvAnalogicGain(0, 2.5), 1e-9);
            // Not persisted: channel 2 follows the ramp at once (25 gives 25), yet hasCalibration
            // stays false, and reloadCalibration restores the 39.6 default.
            assertTrue(cm.setCalibrationTable(Type.UT_GAIN, 1, table(ramp(41, 10)), false));
            assertEquals(25, g.linearizeConvAnalogicGain(2, 25), 1e-9);
            assertFalse(cm.hasCalibration(Type.UT_GAIN, 1));
            assertTrue(cm.reloadCalibration(Type.UT_GAIN, 1));
            assertEquals(39.6, g.linearizeConvAnalogicGain(2, 40), 1e-9);
            // Persisted: index 40 now holds 400, so 40 reads back as 40 after a reload from the
            // EEPROM.
            assertTrue(cm.setCalibrationTable(Type.UT_GAIN, 1, table(ramp(41, 10)), true));
            assertTrue(cm.hasCalibration(Type.UT_GAIN, 1));
            assertTrue(cm.reloadCalibration(Type.UT_GAIN, 1)); // read back from the EEPROM
            assertEquals(40, g.linearizeConvAnalogicGain(2, 40), 1e-9);
            // the EEPROM outlives the platform object: a platform created afterwards reads the persisted table
            final PlatformGekko other = new PlatformGekko(ROOT, ROOT, EnumMuxUS.MUX_64x64, true, new HCMSystemStandIn("G2"));
            assertTrue(other.getHardwareCalibrationManager().initialize());
            assertTrue(((CalibrationManager) other.getCalibrationManager()).hasCalibration(Type.UT_GAIN, 1));
            assertEquals(40, other.getHardwareCalibrationManager().linearizeConvAnalogicGain(2, 40), 1e-9);
            // Reset erases the persisted table so that other tests and runs start from the
            // defaults.
            assertTrue(cm.resetCalibration(Type.UT_GAIN, 1));
            assertFalse(cm.hasCalibration(Type.UT_GAIN, 1));
            // PA gain
            assertEquals(509, cm.getCalibrationTable(Type.PA_GAIN, 0).getData()[0]);
            assertTrue(cm.setCalibrationTable(Type.PA_GAIN, 0, table(ramp(41, 3)), true));
            assertTrue(cm.reloadCalibration(Type.PA_GAIN, 0));
            assertTrue(cm.hasCalibration(Type.PA_GAIN, 0));
            assertEquals(120, cm.getCalibrationTable(Type.PA_GAIN, 0).getData()[40]);
            assertTrue(cm.resetCalibration(Type.PA_GAIN, 0));
            assertFalse(cm.hasCalibration(Type.PA_GAIN, 0));
            // HT tables and out-of-table values
            assertEquals(105, g.linearizeConvHT(0, 100), 1e-9);
            assertEquals(55, g.linearizePaHT(1, 50), 1e-9);
            assertThrows(HALInternalException.class, () -> g.linearizePaHT(0, 101));
            assertThrows(HALInternalException.class, () -> g.linearizeConvHT(1, 201));
            assertThrows(HALInternalException.class, () -> g.linearizeConvAnalogicGain(0, -1));
            // calibration date
            assertTrue(cm.setCalibrationDate());
            assertTrue(cm.isCalibrated());
            assertTrue(cm.resetCalibrationDate());
            assertFalse(cm.isCalibrated());
        } finally {
            // In finally, so that the firmware is closed even when an assertion fails.
            g.closeFirmware();
        }
    }

    @Test
    void persistedTablesSurviveRefreshOnEachPlatform() {
        // The same persist-and-refresh sequence runs on a Mantis in emulation and a Salamander
        // with emulation off. ramp(41, 9) puts 360 at index 40, so channel 1 (table 0) linearizes
        // 40 to 36.
        for (PlatformGekkoGeneric p : List.of(new PlatformMantis(ROOT, ROOT, EnumMuxUS.MUX_16x64, true, new HCMSystemStandIn("M")),
                new PlatformSalamander(ROOT, ROOT, EnumMuxUS.MUX_64x128, false, new HCMSystemStandIn("S")))) {
            final CalibrationManager cm = (CalibrationManager) p.getCalibrationManager();
            assertTrue(p.getHardwareCalibrationManager().initialize());
            assertTrue(cm.setCalibrationTable(Type.UT_GAIN, 0, table(ramp(41, 9)), true));
            assertTrue(p.getHardwareCalibrationManager().refresh());
            assertTrue(cm.hasCalibration(Type.UT_GAIN, 0));
            assertEquals(36, p.getHardwareCalibrationManager().linearizeConvAnalogicGain(1, 40), 1e-9);
            assertTrue(cm.resetCalibration(Type.UT_GAIN, 0));
        }
    }

    /**
     * Works on a copy in a temporary directory. With the legacy conv gain flag turned off, opening
     * succeeds. Cutting convHT_3-4.csv to its first 100 lines makes its maximum 99.0, and opening
     * then fails with a message that names conv table #1, the zero-based index of the channels 3-4
     * table.
     */
    @Test
    void openChecksEachConvTable(@TempDir final Path tmp) throws IOException {
        final Path props = AcquisitionInformationTest.copyGekko(tmp);
        Files.writeString(props, Files.readString(props).replace("EnableGainConvCalibrationLegacy=true", "EnableGainConvCalibrationLegacy=false"));
        final PlatformGekko g = new PlatformGekko(tmp.toFile(), tmp.toFile(), EnumMuxUS.MUX_64x64, false, new HCMSystemStandIn("NL"));
        g.selectFirmware(EnumFirmwareCategory.STANDARD);
        g.openFirmware(); // no legacy conv gain table to check
        g.closeFirmware();
        // the second conv HT table (channels 3-4) ends below ConvPulseTensionMax (200 V)
        Files.write(tmp.resolve("Gekko/Calibration/convHT_3-4.csv"), Files.readAllLines(tmp.resolve("Gekko/Calibration/convHT_3-4.csv")).subList(0, 100));
        final PlatformGekko short34 = new PlatformGekko(tmp.toFile(), tmp.toFile(), EnumMuxUS.MUX_64x64, false, new HCMSystemStandIn("HT"));
        short34.selectFirmware(EnumFirmwareCategory.STANDARD);
        assertTrue(assertThrows(HALInternalException.class, short34::openFirmware).getMessage().contains("HT Conv #1 max value (99.0)"));
    }

    @Test
    void eepromBlocksCheckedAndLogged() {
        // System.err is swapped for a buffer to capture what DataProviderLogWrapper prints, and
        // the original stream is restored in finally.
        final PrintStream err = System.err;
        final ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            final IDataProvider dp = new DataProviderLogWrapper(new DataProvider(1, 2));
            final short[] values = {3, -7, 400};
            // The raw block covers offset 64 with length 32, and the ASCII block below covers
            // offset 0 with length 32, so the two do not overlap.
            final EepromBlockShortRaw raw = new EepromBlockShortRaw(dp, 1, 64, 32);
            assertFalse(raw.read()); // erased
            assertTrue(raw.write(values));
            assertTrue(raw.read());
            assertArrayEquals(values, Arrays.copyOf(raw.getData(), 3));
            assertEquals(400, raw.getData()[15]);
            final short[] empties = {5, -1, -1}; // 0xFFFF is also the erased value
            assertTrue(raw.write(empties));
            assertTrue(raw.read());
            assertArrayEquals(empties, Arrays.copyOf(raw.getData(), 3));
            // Overwrites the block's first byte with 9, so the stored checksum no longer matches.
            // The read fails and the block counts as unread again.
            dp.writeEprom(1, ByteBuffer.allocateDirect(1).put(0, (byte) 9), 64, 1);
            assertFalse(raw.read()); // corrupt: CRC refused
            assertFalse(raw.hasBeenRead());
            final EepromBlockShortASCII ascii = new EepromBlockShortASCII(dp, 1, 0, 32);
            assertFalse(ascii.read());
            // Unlike the raw block, the ASCII block gives back exactly the values written. After
            // clear, a read fails as it does on an erased block.
            assertTrue(ascii.write(values));
            assertTrue(ascii.read());
            assertArrayEquals(values, ascii.getData());
            assertTrue(ascii.clear());
            assertFalse(ascii.read());
        } finally {
            System.setErr(err);
        }
        // The wrapper logs each call with its identifier, offset, length and result, as this line
        // checks for the raw block at offset 64.
        assertTrue(log.toString().contains("identifier = 1 offset = 64 length = 32 res = true"));
    }
}

/*
 * Builds Gekko, Mantis and Salamander platforms from the relative "platforms" directory, in
 * emulation or hardware mode, and checks several things: which reception mux each accepts, the
 * properties derived from the hardware identification, the minimum software version per CPU
 * revision, the firmware select/open/close lifecycle, device services, and flash slot matching.
 * The HwIdentification singleton is shared across tests, so each test that changes its CPU
 * revision or calibration date saves the old values first and restores them in a finally block.
 * The main method is the entry point of the child JVM that deviceServices launches to provoke a
 * native crash.
 */
package fr.m2m.hal.platform.portable;

import fr.cea.impact.util.VersionTools;
import fr.hcm.client.HCMSystemStandIn;
import fr.hcm.client.services.powerManagement.EnumPowerSaveMode;
import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties.Revision;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;
import fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest;
import fr.m2m.hal.platform.portable.mantis.PlatformMantis;
import fr.m2m.hal.platform.portable.salamander.PlatformSalamander;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import static org.junit.jupiter.api.Assertions.*;

class PlatformTest {
    /**
     * Relative path, so these tests only find the platform descriptions when run from the
     * directory that contains "platforms"; it is passed as both root arguments.
     */
    private static final File ROOT = new File("platforms");

    /**
     * MUX_64x64 is a mux Gekko accepts; MUX_16x64 makes its constructor throw
     * HALInternalException.
     */
    static PlatformGekko gekko(final boolean emulation) {
        return new PlatformGekko(ROOT, ROOT, EnumMuxUS.MUX_64x64, emulation, new HCMSystemStandIn("G"));
    }

    /**
     * Always emulation with MUX_16x64, the one mux shown to be accepted by Mantis; MUX_64x64 is
     * refused.
     */
    static PlatformMantis mantis() {
        return new PlatformMantis(ROOT, ROOT, EnumMuxUS.MUX_16x64, true, new HCMSystemStandIn("M"));
    }

    /**
     * Salamander accepts MUX_32x128, MUX_64x64 and MUX_64x128 and refuses MUX_16x64.
     */
    static PlatformSalamander salamander(final EnumMuxUS mux, final boolean emulation) {
        return new PlatformSalamander(ROOT, ROOT, mux, emulation, new HCMSystemStandIn("S"));
    }

    @Test
    void createsEachPlatformInBothModes() {
        assertEquals(EnumPlatform.GEKKO_EMU, gekko(true).getPlatform());
        assertEquals(EnumPlatform.GEKKO, gekko(false).getPlatform());
        assertEquals(EnumPlatform.MANTIS_EMU, mantis().getPlatform());
        assertEquals(EnumPlatform.MANTIS, new PlatformMantis(ROOT, ROOT, EnumMuxUS.MUX_16x64, false, new HCMSystemStandIn("M")).getPlatform());
        assertEquals(16, mantis().getProperties().getCountOfPAChannelEmissionMax());
        for (EnumMuxUS mux : List.of(EnumMuxUS.MUX_32x128, EnumMuxUS.MUX_64x64, EnumMuxUS.MUX_64x128)) {
            final PlatformSalamander s = salamander(mux, true);
            assertEquals(EnumPlatform.SALAMANDER_EMU, s.getPlatform());
            // In emulation the K7 is never ready, whatever the mux.
            assertFalse(s.getDataProvider().isK7Ready());
        }
        final PlatformSalamander hw = salamander(EnumMuxUS.MUX_32x128, false); // K7 initialization on the device
        assertEquals(EnumPlatform.SALAMANDER, hw.getPlatform());
        // In hardware mode construction initializes the K7 but does not open a session, so the K7
        // is ready while isSessionOpened stays false.
        assertTrue(hw.getDataProvider().isK7Ready());
        assertFalse(hw.getDataProvider().isSessionOpened());
        assertThrows(HALInternalException.class, () -> new PlatformGekko(ROOT, ROOT, EnumMuxUS.MUX_16x64, true, new HCMSystemStandIn("G")));
        assertThrows(HALInternalException.class, () -> new PlatformMantis(ROOT, ROOT, EnumMuxUS.MUX_64x64, true, new HCMSystemStandIn("M")));
        assertThrows(HALInternalException.class, () -> salamander(EnumMuxUS.MUX_16x64, true));
    }

    @Test
    void propertiesByRevision() {
        // In emulation the properties report revision B, no real system and no touch screen,
        // without consulting HwIdentification.
        final PlatformGekkoGenericProperties emu = (PlatformGekkoGenericProperties) gekko(true).getProperties();
        assertEquals(Revision.B, emu.getCPUProperties().getRevision());
        assertFalse(emu.getOSProperties().isRealSystem());
        assertFalse(emu.getTouchScreenProperties().hasTouchScreen());
        // Saved so the finally block can put the shared singleton back for the other tests.
        final int cpu = HwIdentification.get().getCPURevision();
        final Date calibrationDate = HwIdentification.get().getCalibrationDate();
        try {
            // CPU revision 0 gives Revision.A here, and 7 gives Revision.C below; the hardware
            // properties read the singleton each time a platform is built.
            HwIdentification.get().setCPURevision(0);
            HwIdentification.get().setCalibrationDate(new Date(1700000000000L));
            final PlatformGekkoGenericProperties hw = (PlatformGekkoGenericProperties) gekko(false).getProperties();
            assertEquals(Revision.A, hw.getCPUProperties().getRevision());
            assertTrue(hw.getOSProperties().hasWindowsAccessSession());
            assertTrue(hw.getTouchScreenProperties().hasTestMode());
            assertFalse(hw.getGPUProperties().hasGPUCompatible());
            assertEquals(Revision.B, hw.getTemperatureCutSensorRevision());
            assertEquals(80, hw.getSystemTemperatureWarningLevel());
            assertEquals(90, hw.getSystemTemperatureShutdownLevel());
            assertEquals(50, hw.getBatteryTemperatureWarningLevel("bt70791-2"));
            assertEquals(60, hw.getBatteryTemperatureShutdownLevel("unknown")); // the highest
            assertEquals(new Date(1700000000000L), hw.getCalibrationDate());
            HwIdentification.get().setCPURevision(7);
            assertEquals(Revision.C, ((PlatformGekkoGenericProperties) gekko(false).getProperties()).getCPUProperties().getRevision());
        } finally {
            HwIdentification.get().setCPURevision(cpu);
            HwIdentification.get().setCalibrationDate(calibrationDate);
        }
    }

    /**
     * Sets the CPU revision first, then checks the boundary: min must be accepted and below
     * refused by the same predicate.
     */
    private static void checkMinimum(final Predicate<VersionTools.VersionId> compatible, final int cpuRevision, final String min, final String below) {
        HwIdentification.get().setCPURevision(cpuRevision);
        assertTrue(compatible.test(VersionTools.getSoftwareVersionId(min)));
        assertFalse(compatible.test(VersionTools.getSoftwareVersionId(below)));
    }

    @Test
    void swVersionCompatibilityByCpuRevision() {
        final PlatformGekko g = gekko(true);
        final PlatformMantis m = mantis();
        final PlatformSalamander s = salamander(EnumMuxUS.MUX_64x64, true);
        final List<Predicate<VersionTools.VersionId>> newer = List.of(m::isSwVersionIdCompatible, s::isSwVersionIdCompatible);
        // Row k is the boundary for Gekko at CPU revision 3 + k and for Mantis and Salamander at 4
        // + k; for k = 0, Gekko at 3 and Mantis at 4 both accept "4.0.2 b5" and refuse "4.0.2 b4".
        final String[][] minimums = {{"4.0.2 b5", "4.0.2 b4"}, {"4.0.3 b2", "4.0.3 b1"}, {"4.0.4 b3", "4.0.4 b2"}};
        final int cpu = HwIdentification.get().getCPURevision();
        try {
            checkMinimum(g::isSwVersionIdCompatible, 2, "1.0.0", "3.1.12");
            for (Predicate<VersionTools.VersionId> p : newer) {
                // At CPU revision 3 the newer platforms accept 3.1.13 and refuse 3.1.12.
                checkMinimum(p, 3, "3.1.13", "3.1.12");
            }
            for (int k = 0; k < minimums.length; k++) {
                checkMinimum(g::isSwVersionIdCompatible, 3 + k, minimums[k][0], minimums[k][1]);
                for (Predicate<VersionTools.VersionId> p : newer) {
                    checkMinimum(p, 4 + k, minimums[k][0], minimums[k][1]);
                }
            }
        } finally {
            HwIdentification.get().setCPURevision(cpu);
        }
    }

    @Test
    void selectOpenCloseFirmware() throws Exception {
        final PlatformMantis m = mantis();
        // ATFM is not available on Mantis, so selecting it throws and leaves no firmware selected.
        assertFalse(m.isFirmwareAvailable(EnumFirmwareCategory.ATFM));
        assertThrows(HALException.class, () -> m.selectFirmware(EnumFirmwareCategory.ATFM));
        assertFalse(m.isFirmwareSelected());
        m.selectFirmware(EnumFirmwareCategory.STANDARD);
        assertEquals(2, m.getCategoryIndex(m.getFirmwareCategory()));
        // The no-argument getter answers the very instance of the selected category.
        assertSame(m.getFirmwareProperties(EnumFirmwareCategory.STANDARD), m.getFirmwareProperties());
        // Closing a firmware that was selected but never opened throws.
        assertThrows(HALException.class, m::closeFirmware);
        final String tmp = System.getProperty("java.io.tmpdir");
        System.setProperty("java.io.tmpdir", Files.createTempDirectory("other").toString()); // the emulator's ready event stays found
        try {
            m.openFirmware();
        } finally {
            // Restored even if opening fails, since later tests rely on the system temporary
            // directory.
            System.setProperty("java.io.tmpdir", tmp);
        }
        assertTrue(m.isFirmwareOpened());
        // Opening the firmware also initializes the hardware calibration manager.
        assertTrue(m.getHardwareCalibrationManager().hasBeenInitialized());
        // In emulation, opening launches exactly one emulator child process, found here by its
        // command line.
        final List<ProcessHandle> emulators = ProcessHandle.current().children()
                .filter(p -> p.info().commandLine().orElse("").contains("emulator.sh")).toList();
        assertEquals(1, emulators.size());
        // A second open while already open throws.
        assertThrows(HALException.class, m::openFirmware);
        m.closeFirmware();
        // Closing must end the emulator child; get throws a TimeoutException if it is still alive
        // after 5 seconds.
        emulators.get(0).onExit().get(5, TimeUnit.SECONDS);
        assertFalse(m.isFirmwareOpened());
        m.unselectFirmware();
        assertFalse(m.isFirmwareSelected());
    }

    /** Child JVM of deviceServices: a native crash through the platform. */
    public static void main(final String[] args) {
        // Runs in its own JVM so that the native crash kills only that process, not the test
        // runner.
        gekko(true).generateNativeCrash();
    }

    @Test
    void deviceServices(@TempDir final Path dir) throws Exception {
        final HCMSystemStandIn hcm = new HCMSystemStandIn("G-0042");
        final PlatformGekko g = new PlatformGekko(ROOT, ROOT, EnumMuxUS.MUX_64x64, true, hcm);
        // The serial number is the name given to the HCM system object.
        assertEquals("G-0042", g.getSN());
        assertTrue(g.setPowerSaveMode(EnumPowerSaveMode.PSM_NoUS));
        // Hardware monitoring needs an open session, which only exists after the firmware is
        // opened.
        assertThrows(HALException.class, () -> g.startHardwareMonitoring(dir.toFile(), 10)); // no session yet
        g.selectFirmware(EnumFirmwareCategory.STANDARD);
        g.openFirmware();
        final var salvo = AcquisitionInformationTest.salvo(true, 2, 0, 1);
        AcquisitionInformationTest.gate(salvo, 0, true, true);
        g.configure(AcquisitionInformationTest.settings(salvo));
        // The lossless acquisition mode is what makes monitoring write HM_StreamLossless.log.
        g.start(EAcquisitionMode.VISUALIZATION_WITH_LOSSLESS);
        g.startHardwareMonitoring(dir.toFile(), 20);
        Thread.sleep(150);
        g.stopHardwareMonitoring();
        g.stop();
        final List<String> rows = Files.readAllLines(dir.resolve("HM_StreamLossless.log"));
        assertTrue(rows.size() > 3);
        // The checks start at row 2; from there each row has 6 semicolon-separated fields, and at
        // least one has a positive first field.
        assertEquals(6, rows.get(2).split(";").length);
        assertTrue(rows.stream().skip(2).anyMatch(r -> Float.parseFloat(r.split(";")[0]) > 0)); // average throughput

        // The buffer is direct, has exactly the requested capacity and starts zeroed: the last
        // long, at offset 56, reads 0.
        final ByteBuffer buffer = g.allocateBuffer(64);
        assertTrue(buffer.isDirect());
        assertEquals(64, buffer.capacity());
        assertEquals(0, buffer.getLong(56));
        g.releaseBuffer(buffer);

        // Returns only once the child has synchronized, here within 5000; /bin/true exits without
        // synchronizing, so the same call throws within 200.
        final Process ready = g.launchProcessWithSynchro(new File("stubs/emulator/emulator.sh").getAbsolutePath(), null, "test", 5000);
        assertTrue(ready.isAlive());
        ready.destroy();
        assertThrows(HALInternalException.class, () -> g.launchProcessWithSynchro("/bin/true", null, "test", 200));

        // The child runs PlatformTest.main with the native library from target; the JVM error
        // report goes into the temporary directory and core dumps are disabled.
        final Process crash = new ProcessBuilder(ProcessHandle.current().info().command().orElseThrow(), "-Djava.library.path=target",
                "-XX:ErrorFile=" + dir.resolve("hs_err.log"), "-XX:-CreateCoredumpOnCrash", "-cp", System.getProperty("java.class.path"),
                PlatformTest.class.getName()).redirectErrorStream(true).redirectOutput(dir.resolve("crash.out").toFile()).start();
        // A non-zero exit code together with the error file proves the crash happened inside the
        // child JVM.
        assertNotEquals(0, crash.waitFor());
        assertTrue(Files.exists(dir.resolve("hs_err.log")));

        g.closeFirmware();
        g.dispose();
        // After dispose the platform drops its HCM system and that system is no longer fully
        // initialized.
        assertNull(g.getHCMSystem());
        assertFalse(hcm.isFullyInitialized());
    }

    @Test
    void flashSlotMustMatchFirmware() {
        final FlashDescriptor flash = new FlashDescriptor();
        // Slot 3 reports version 256 and every other slot 257, all with the same timestamp.
        flash.load(new FlashDescriptor.IFlashDescriptorService() {
            public int getFlashVersion(final int slot) {
                return slot == 3 ? 256 : 257;
            }

            public int getFlashTimestamp(final int slot) {
                return 1733875200;
            }
        }, false);
        // The arguments are slot, version and timestamp; slot 2 matches both and is answered,
        // while the wrong version in slot 3 or a wrong timestamp throws.
        assertEquals(2, flash.getSlot(2, 257, 1733875200));
        assertThrows(HALException.class, () -> flash.getSlot(3, 257, 1733875200));
        assertThrows(HALException.class, () -> flash.getSlot(2, 257, 1));
    }
}

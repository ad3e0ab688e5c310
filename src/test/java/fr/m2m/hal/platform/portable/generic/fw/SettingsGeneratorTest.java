/*
 * Checks the values that configure and configurePartial write into the named fields of a
 * platform's settings buffer, on each of the three platforms. open and close bracket every test
 * with select, open and then close, unselect, dispose, and buffer reaches the SettingsBuffer
 * behind the current firmware support. The fixture has a phased-array salvo on hardware channels
 * 16 to 19 with 2 timeslots and a conventional salvo on hardware channel 1 with 1 timeslot, so the
 * buffer's timeslots 0 and 1 belong to the first salvo and timeslot 2 to the second. Further tests
 * cover the calibration lookup, the export, setting limits after a mapping edit, refused settings
 * and calls made with no firmware selected.
 */
package fr.m2m.hal.platform.portable.generic.fw;

import fr.m2m.hal.calibration.CalibrationData;
import fr.m2m.hal.calibration.CalibrationDataType;
import fr.m2m.hal.calibration.ICalibrationManager.Type;
import fr.m2m.hal.exceptions.HALException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.gekko.PlatformGekko;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.calibration.CalibrationManager;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingsBuffer;
import fr.m2m.hal.settings.data.implementations.base.FIROff;
import fr.m2m.hal.settings.data.implementations.base.Gate;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.implementations.base.Timeslot;
import fr.m2m.hal.settings.data.implementations.base.TransducerEmission;
import fr.m2m.hal.settings.data.implementations.base.TransducerReception;
import fr.m2m.hal.settings.data.implementations.full.FullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.base.EAverageMode;
import fr.m2m.hal.settings.data.interfaces.base.ESignalType;
import fr.m2m.hal.settings.data.interfaces.base.ETriggerType;
import fr.m2m.hal.settings.data.interfaces.base.IGate;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsDataStreamEnabled;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGain;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGates;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

class SettingsGeneratorTest
{
    /**
     * Relative to the working directory, as in AcquisitionInformationTest.platform.
     */
    private static final File ROOT = new File("platforms");

    /**
     * Firmware must be selected before it is opened; each test calls close in a finally block to
     * undo both steps.
     */
    private static PlatformGekkoGeneric open(final File root, final String name)
    {
        final PlatformGekkoGeneric p = AcquisitionInformationTest.platform(root, name);
        p.selectFirmware(EnumFirmwareCategory.STANDARD);
        p.openFirmware();
        return p;
    }

    private static void close(final PlatformGekkoGeneric p)
    {
        // The reverse order of open: close the firmware, unselect it, then dispose of the
        // platform.
        p.closeFirmware();
        p.unselectFirmware();
        p.dispose();
    }

    private static SettingsBuffer buffer(final PlatformGekkoGeneric p)
    {
        // The cast holds only while the current firmware support uses the generic settings
        // generator, which is the case for the STANDARD category chosen in open.
        return ((GekkoGenericFwGenericSettingsGenerator<?, ?>)p.currentFirwmareSupport.getSettingsGenerator()).getSetter();
    }

    private static ITrigger timer(final double frequency)
    {
        // Timer trigger whose frequency comes from the caller; the other values are fixed.
        return new ITrigger()
        {
            public ETriggerType getType() { return ETriggerType.TIMER; }
            public boolean isInhibActive() { return false; }
            public double getTimerFrequency() { return frequency; }
            public double getVisualizationTimerFrequency() { return 25; }
            public int getCoderStep() { return 0; }
        };
    }

    /** PA salvo: channels 0..3 on hw 16..19, 2 timeslots; conventional salvo: hw 1, 1 timeslot. Each has a signal+peak gate. */
    private static Salvo salvo(final boolean pa, final int timeslotCount)
    {
        final Salvo s = new Salvo(timeslotCount);
        s.fir = new FIROff();
        s.prf = 0.001;
        s.samplingDelay = 1;
        s.samplingDepth = 10;
        s.signalType = ESignalType.RF;
        s.anaFirst = true;
        s.analogicGainOnElementaryChannel = 12.5;
        final TransducerEmission e = new TransducerEmission();
        final TransducerReception r = new TransducerReception();
        e.isPhasedArray = r.isPhasedArray = pa;
        e.pulseTension = 50;
        e.pulseWidth = 0.1;
        e.centralFrequency = 5;
        r.samplingFrequency = 100;
        r.averageMode = EAverageMode.DISABLED;
        // The PA salvo gets channels 0 to 3 on hardware 16 to 19; the conventional salvo gets its
        // single channel 0 on hardware 1.
        for (int c = 0 ; c < (pa ? 4 : 1) ; c++)
        {
            e.activeChannels.add(c);
            r.activeChannels.add(c);
            e.channelsMapping.put(c, pa ? c + 16 : 1);
            r.channelsMapping.put(c, pa ? c + 16 : 1);
        }
        s.transducerEmission = e;
        s.transducerReception = r;
        for (int i = 0 ; i < timeslotCount ; i++)
        {
            final Timeslot t = new Timeslot();
            // Every channel fires in every timeslot, with a delay of 0.01 × c, so channel 1
            // (hardware 17) gets 0.01.
            for (int c : e.activeChannels)
            {
                t.emissionActiveChannels.add(c);
                t.emissionDelays.put(c, 0.01 * c);
                t.receptionActiveChannels.add(c);
                t.receptionDelays.put(c, 0.);
            }
            s.timeslots[i] = t;
        }
        // One gate starting at 2, 3 long, in each timeslot.
        s.gates.add(gate(timeslotCount, 2, 3));
        return s;
    }

    private static Gate gate(final int timeslotCount, final double start, final double length)
    {
        final Gate g = new Gate(timeslotCount);
        g.thresholdType = IGate.EThresholdType.POSITIVE;
        g.peakDetectionMode = IGate.EPeakDetectionMode.PEAK_MAX;
        g.threshold = 50;
        // The start and length are copied into every timeslot's entry.
        Arrays.fill(g.delayTable, start);
        Arrays.fill(g.depthTable, length);
        g.decimationFactors.add(1);
        g.setSignalEnabled(1, true);
        g.setPeakEnabled(true);
        return g;
    }

    private static FullSettingsDataGeneric settings()
    {
        final FullSettingsDataGeneric d = new FullSettingsDataGeneric();
        d.trigger = timer(100);
        // Two salvoes: 2 + 1 = 3 timeslots in all.
        d.alwaysRxModeEnabled = true;
        d.salvoes.add(salvo(true, 2));
        d.salvoes.add(salvo(false, 1));
        return d;
    }

    private static long ts(final SettingsBuffer b, final String field, final int timeslot)
    {
        return b.get(field, timeslot);
    }

    @ParameterizedTest
    @ValueSource(strings = {"Gekko", "Mantis", "Salamander"})
    void configureWritesTheSettingsFields(final String name)
    {
        final PlatformGekkoGeneric p = open(ROOT, name);
        try
        {
            p.configure(settings());
            final SettingsBuffer b = buffer(p);
            assertEquals(0, b.get("settings_major_id", 0));
            // 3 is the timeslot count across both salvoes, and 2 is the salvo count.
            assertEquals(3, b.get("sq_time_slot_number", 0));
            assertEquals(2, b.get("rafales_actives_qty", 0));
            assertEquals(1, b.get("indice_time_slot_max_rafale_1", 0));
            assertEquals(10, b.get("c_timer_soft", 0));
            // Hardware 17 is PA channel 1, which is active; hardware 20 lies past the 16 to 19
            // range, so its field stays 0.
            assertEquals(1, ts(b, "pg_activ_ch_17", 1));
            assertEquals(0, ts(b, "pg_activ_ch_20", 1));
            assertEquals(4, ts(b, "loisRetardEmission_pa_17", 1));
            // The sampling delay 1 at sampling frequency 100 gives 1 × 100 = 100; the analogic
            // gain 12.5 gives 125, ten times the gain.
            assertEquals(100, ts(b, "sq_digit_delay", 0));
            assertEquals(125, ts(b, "daca_offset", 0));
            assertEquals(40, ts(b, "pg_pulse_width_pa", 0));
            assertEquals(400000, ts(b, "sq_prf_value", 0));
            // Timeslot 2 is the conventional salvo's only timeslot, so its fields are read there.
            assertEquals(2, ts(b, "sum_mux_pc", 2));
            assertEquals(1, ts(b, "fir_e", 2));
            assertEquals(1, ts(b, "pg_conv_activ_ch_1", 2));
            // The gate start 2 minus the sampling delay 1, times 100, gives 100; the partial test
            // below gives (3 − 1) × 100 = 200 the same way.
            assertEquals(100, ts(b, "hg_gate_start_depth_0", 0));
            assertTrue(b.get("hv_pulse_voltage_pa1", 0) >= 10 && b.get("hv_pulse_voltage_pa2", 0) >= 10);
            assertTrue(b.get("hv_pulse_voltage_conv1", 0) >= 10);
            // frame header: a signal and a peak block per salvo
            assertEquals(4, b.get("block_count", 0));
            final long[] types = new long[4];
            for (int i = 0 ; i < 4 ; i++)
            {
                // One type per block: the signal block and then the peak block of each salvo, so
                // the sequence is 0, 1, 0, 1.
                types[i] = b.get("type", i);
            }
            assertArrayEquals(new long[] {0, 1, 0, 1}, types);
            // Block 1 is the PA salvo's peak block, which spans its 2 timeslots.
            assertEquals(2, b.get("shot_count", 1));
            // The buffer's frame size must match the one the acquisition information reports for
            // the same settings.
            assertEquals(p.getAcquisitionInformation().getFrameFwSize(), b.get("frame_size", 0));
            if (name.equals("Mantis"))
            {
                assertEquals(1, ts(b, "mux_rx_1", 0));
                assertEquals(1, b.get("pg_rx_override", 0));
                assertEquals(0, b.get("conv_er_switch", 0));
                // conventional reception on another channel: received through the emission channel
                final FullSettingsDataGeneric split = settings();
                ((TransducerReception)split.salvoes.get(1).getTransducerReception()).channelsMapping.put(0, 0);
                // Reconfiguring rewrites the same buffer, so b still holds the new values.
                p.configure(split);
                assertEquals(1, b.get("conv_er_switch", 0));
                assertEquals(2, ts(b, "sum_mux_pc", 2));
            }
            if (name.equals("Salamander"))
            {
                assertEquals(1, ts(b, "pg_rx_override", 2));
            }
            // no salvo: header-only settings
            final FullSettingsDataGeneric empty = new FullSettingsDataGeneric();
            empty.trigger = timer(100);
            p.configure(empty);
            assertEquals(1, b.get("sq_time_slot_number", 0));
            assertEquals(0, ts(b, "pg_activ_ch_17", 1));
        }
        finally
        {
            close(p);
        }
    }

    @Test
    void configurePartialUpdatesTheFields()
    {
        final PlatformGekkoGeneric p = open(ROOT, "Gekko");
        try
        {
            p.configure(settings());
            final SettingsBuffer b = buffer(p);
            // Changes only salvo 0's gain; the buffer and the stored current settings both follow.
            p.configurePartial(new IPartialSettingsGain()
            {
                public int getSalvoIdx() { return 0; }
                public double getAnalogicGainOnElementaryChannel() { return 20; }
                public double getFirstNumericGainOnSum() { return 3; }
                public double getSecondNumericGainOnSum() { return 0; }
                public double[] getBeamBalancingGain() { return null; }
            });
            // Timeslot 1 belongs to salvo 0: the gain 20 gives 200 and the first numeric gain 3
            // gives 30.
            assertEquals(200, ts(b, "daca_offset", 1));
            assertEquals(30, ts(b, "dg_gain_value", 1));
            assertEquals(20, ((Salvo)((FullSettingsDataGeneric)p.getCurrentSettings()).getSalvoes().get(0)).analogicGainOnElementaryChannel);
            // A gain-only update raises the minor id to 1 and leaves the major id at 0.
            assertEquals(0, b.get("settings_major_id", 0));
            assertEquals(1, b.get("settings_minor_id", 0));
            p.configurePartial(new IPartialSettingsSampling()
            {
                public int getSalvoIdx() { return 0; }
                public double getSamplingDelay() { return 3; }
            });
            // The new sampling delay 3 gives 3 × 100 = 300.
            assertEquals(300, ts(b, "sq_digit_delay", 1));
            final List<IPartialSettingsGeneratorData> list = Arrays.asList(new IPartialSettingsPRF()
            {
                public int getSalvoIdx() { return 1; }
                public double getPRF() { return 0.002; }
            }, new IPartialSettingsGates()
            {
                public int getSalvoIdx() { return 1; }
                public List<IGate> getGates() { return Arrays.asList(gate(1, 3, 2)); }
            });
            // Both updates in the list apply to salvo 1 at once.
            p.configurePartial(list);
            // The PRF doubles from 0.001 to 0.002, which halves the value from 400000 to 200000 at
            // timeslot 2, while salvo 0 keeps 400000.
            assertEquals(200000, ts(b, "sq_prf_value", 2));
            assertEquals(400000, ts(b, "sq_prf_value", 0));
            assertEquals(200, ts(b, "hg_gate_start_depth_0", 2));
            // A list that carries gates raises the major id to 1 and resets the minor id to 0.
            assertEquals(1, b.get("settings_major_id", 0));
            assertEquals(0, b.get("settings_minor_id", 0));
            // The rebuild after the gate update keeps the sampling delay 3 set earlier rather than
            // the fixture's 1.
            assertEquals(300, ts(b, "sq_digit_delay", 0)); // the sampling delay kept in the current settings
            // A partial type this firmware does not handle throws
            // HALUnsupportedOperationException; a bare IPartialSettingsGeneratorData with no
            // specific type is refused as invalid data.
            assertThrows(HALUnsupportedOperationException.class, () -> p.configurePartial((IPartialSettingsDataStreamEnabled)() -> true));
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> p.configurePartial(new IPartialSettingsGeneratorData() {}));
        }
        finally
        {
            close(p);
        }
    }

    @Test
    void conventionalSalvoFollowsItsChannelCalibration()
    {
        final PlatformGekkoGeneric p = open(ROOT, "Gekko");
        try
        {
            // table[i] = 10 × i + 5, so the gain 20 maps to table[20] = 205 instead of the
            // uncalibrated 200.
            final short[] table = new short[41];
            for (int i = 0 ; i < table.length ; i++)
            {
                table[i] = (short)(10 * i + 5);
            }
            ((CalibrationManager)p.getCalibrationManager()).setCalibrationTable(Type.UT_GAIN, 1, new CalibrationData(true, null, CalibrationDataType.dB2dB, 0, 40, 1, 0, 400, 1, table), false);
            final FullSettingsDataGeneric d = settings();
            // The conventional salvo now has 2 timeslots, the buffer's timeslots 2 and 3, and
            // moves to hardware 2 with a gain of 20.
            final Salvo conv = salvo(false, 2);
            conv.analogicGainOnElementaryChannel = 20;
            ((TransducerEmission)conv.getTransducerEmission()).channelsMapping.put(0, 2);
            ((TransducerReception)conv.getTransducerReception()).channelsMapping.put(0, 2);
            d.salvoes.set(1, conv);
            p.configure(d);
            final SettingsBuffer b = buffer(p);
            assertEquals(70, b.get("hv_pulse_voltage_conv2", 0)); // Calibration/convHT_3-4.csv at 50 V
            // Both of its timeslots get the calibrated 205.
            assertEquals(205, ts(b, "daca_offset", 2));
            assertEquals(205, ts(b, "daca_offset", 3));
        }
        finally
        {
            close(p);
        }
    }

    @Test
    void exportSettingsWritesTheBuffer(@TempDir final Path dir) throws Exception
    {
        final PlatformGekkoGeneric p = open(ROOT, "Mantis");
        try
        {
            p.configure(settings());
            final File file = dir.resolve("settings.bin").toFile();
            p.exportSettings(file);
            // ByteBuffer.equals compares the remaining bytes, so the file must match the whole
            // settings buffer byte for byte.
            final ByteBuffer read = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.nativeOrder());
            assertEquals(buffer(p).getBuff().capacity(), read.capacity());
            assertEquals(buffer(p).getBuff(), read);
            assertEquals(3, read.getShort(16 + 16 * 32));
            // The block count of 4 sits at byte 14, as in the frame header that configure writes.
            assertEquals(4, read.getShort(14));
        }
        finally
        {
            close(p);
        }
    }

    @Test
    void settingLimitsAndMappingUpdate(@TempDir final Path dir) throws Exception
    {
        // a copy of the platform root whose mapping the test edits
        final Path root = Files.createDirectories(dir.resolve("platforms"));
        // The platform folder is copied into the temp folder, so editing settings.csv leaves the
        // shared platforms folder untouched.
        AcquisitionInformationTest.copyGekko(root);
        // A link named stubs next to the copied platforms folder points to the working directory's
        // stubs folder.
        Files.createSymbolicLink(dir.resolve("stubs"), new File("stubs").getAbsoluteFile().toPath());
        final PlatformGekkoGeneric p = open(root.toFile(), "Gekko");
        try
        {
            // The limits are read from the settings mapping before any configure.
            assertEquals(0, p.getSettingMinValue("daca_offset"));
            assertEquals(1023, p.getSettingMaxValue("daca_offset"));
            assertEquals(-2048, p.getSettingMinValue("dg_gain_value"));
            // hv_pulse_voltage_pa2 exists in the mapping and hv_pulse_voltage_pa3 does not;
            // settingExists reports which.
            assertTrue(p.settingExists("hv_pulse_voltage_pa2"));
            assertFalse(p.settingExists("hv_pulse_voltage_pa3"));
            p.configure(settings());
            final Path csv = root.resolve("Gekko/FWSTANDARD/settings.csv");
            // The field fir_mult_coeff shrinks from 32 to 16 in the mapping file, which
            // updateSettingsMapping then reloads.
            Files.writeString(csv, Files.readString(csv).replace("timeslot;fir_mult_coeff;0;32;", "timeslot;fir_mult_coeff;0;16;"));
            p.updateSettingsMapping();
            // After the reload its maximum is 32767, the largest signed 16-bit value.
            assertEquals(32767, p.getSettingMaxValue("fir_mult_coeff"));
            // The reload keeps the values already written, daca_offset 125 among them, and raises
            // the major id to 1.
            assertEquals(125, ts(buffer(p), "daca_offset", 0));
            assertEquals(1, buffer(p).get("settings_major_id", 0));
            // A value above the field's maximum is stored as the maximum, 1023, rather than
            // refused.
            buffer(p).set("daca_offset", 0, 5000);
            assertEquals(1023, ts(buffer(p), "daca_offset", 0));
            // A timeslot index of 256 is refused with HALInvalidValueException.
            assertThrows(HALInvalidValueException.class, () -> buffer(p).set("daca_offset", 256, 0));
        }
        finally
        {
            close(p);
        }
    }

    @Test
    void configureRefusesInvalidSettings()
    {
        final PlatformGekkoGeneric p = open(ROOT, "Mantis");
        try
        {
            final FullSettingsDataGeneric iir = settings();
            ((Salvo)iir.salvoes.get(0)).iirFilterEnabled = true;
            assertThrows(HALInvalidValueException.class, () -> p.configure(iir));
            final FullSettingsDataGeneric mixed = settings();
            ((TransducerReception)mixed.salvoes.get(1).getTransducerReception()).isPhasedArray = true;
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> p.configure(mixed));
            // hw channels 16 and 32 share MUX entry 0
            final FullSettingsDataGeneric mux = settings();
            ((TransducerReception)mux.salvoes.get(0).getTransducerReception()).channelsMapping.put(1, 32);
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> p.configure(mux));
            final FullSettingsDataGeneric gates = settings();
            // Seven gates are added to the one already there, giving eight gates on the
            // conventional salvo, which configure refuses.
            for (int i = 0 ; i < 7 ; i++)
            {
                ((Salvo)gates.salvoes.get(1)).gates.add(gate(1, 2, 3));
            }
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> p.configure(gates));
        }
        finally
        {
            close(p);
        }
    }

    @Test
    void settingsNeedASelectedFirmware()
    {
        // No firmware is selected or opened, so each call below must throw HALException and
        // finally needs only dispose.
        final PlatformGekkoGeneric p = AcquisitionInformationTest.platform(ROOT, "Gekko");
        try
        {
            assertThrows(HALException.class, () -> p.configure(settings()));
            assertThrows(HALException.class, () -> p.configurePartial((IPartialSettingsDataStreamEnabled)() -> false));
            // An empty partial list is refused as well, before any field is written.
            assertThrows(HALException.class, () -> p.configurePartial(Arrays.asList()));
            assertThrows(HALException.class, () -> p.exportSettings(new File("unused")));
        }
        finally
        {
            p.dispose();
        }
    }
}

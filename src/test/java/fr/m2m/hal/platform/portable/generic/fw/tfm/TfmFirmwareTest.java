/*
 * Tests the TFM, TFM_HR and ATFM firmware categories with the fixtures of
 * AcquisitionInformationTest, where tfm wraps a phased-array salvo as an ISalvoTFM with a given
 * emission decimation. tfmSettings builds 4 timeslots on 4 reception elements by default, so a
 * frame holds 16 A-scans after a 32-byte header. The tests check the firmware properties of each
 * category, a full configure and acquisition on Salamander, how Mantis folds elements onto its MUX
 * entries, the emission decimator, the frame sizes of each category and the frame builder signal
 * type chosen for ATFM.
 */
package fr.m2m.hal.platform.portable.generic.fw.tfm;

import fr.m2m.hal.EAcquisitionMode;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.GekkoGenericFwGenericSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.mapping.SettingsBuffer;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsPRF;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsSampling;
import org.junit.jupiter.api.Test;

import java.util.stream.IntStream;

import static fr.m2m.hal.fw.EnumFirmwareCategory.*;
import static fr.m2m.hal.platform.portable.generic.PlatformGenericGen1.FrameBuilderSignalType.Compatibility;
import static fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest.*;
import static org.junit.jupiter.api.Assertions.*;

public class TfmFirmwareTest
{
    /** 4 timeslots, 4 reception elements (0..3 by default), 1000 samples: 16 A-scans. */
    private static IFullSettingsDataGeneric tfmSettings(final int decimation, final int... elements)
    {
        // Extra elements replace the default 0 to 3; timeslot t fires element t % n, and every
        // timeslot receives on all of them.
        return settings(tfm(salvo(true, 4, elements.length > 0 ? elements : new int[] {0, 1, 2, 3}), decimation));
    }

    private static int[] size(final IAcquisitionInformation i)
    {
        return new int[] {i.getFrameFwSize(), i.getFrameSwSize()};
    }

    @Test
    void supportsGiveTheirProperties()
    {
        final PlatformGenericGen1 gekko = platform("Gekko");
        // asFwTFMProperties and asFwATFMProperties return the same object, while a cast to another
        // category throws HALUnsupportedOperationException.
        assertSame(gekko.getFirmwareProperties(TFM), gekko.getFirmwareProperties(TFM).asFwTFMProperties());
        assertSame(gekko.getFirmwareProperties(ATFM), gekko.getFirmwareProperties(ATFM).asFwATFMProperties());
        assertThrows(HALUnsupportedOperationException.class, () -> gekko.getFirmwareProperties(TFM).asFwStandardProperties());
        assertThrows(HALUnsupportedOperationException.class, () -> gekko.getFirmwareProperties(STANDARD).asFwATFMProperties());
        assertEquals(1733875200, platform("Salamander").getFirmwareProperties(ATFM).getFwTimestamp());
    }

    @Test
    void configureFullMatrix() throws Exception
    {
        final PlatformGenericGen1 platform = platform("Salamander");
        // Select, then open, before configure; the finally block closes the firmware.
        platform.selectFirmware(TFM);
        platform.openFirmware();
        try
        {
            platform.configure(tfmSettings(1));
            final IAcquisitionInformationEx info = platform.getAcquisitionInformation();
            assertArrayEquals(new int[] {0, 0, 0, 16, 500, 32}, info.getBlockDescriptor(0));
            // 16 A-scans of 1000 samples give 16000 bytes on the firmware side and 32000 on the
            // software side, each after the 32-byte header.
            assertArrayEquals(new int[] {32 + 16000, 32 + 32000}, size(info));
            platform.configurePartial(new IPartialSettingsPRF()
            {
                public int getSalvoIdx() { return 0; }
                public double getPRF() { return 0.002; }
            });
            // An accepted PRF update is stored in the current settings.
            assertEquals(0.002, ((IFullSettingsDataGeneric)platform.getCurrentSettings()).getSalvoes().get(0).getPRF());
            // A sampling delay of 0 is refused as invalid data.
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> platform.configurePartial(new IPartialSettingsSampling()
            {
                public int getSalvoIdx() { return 0; }
                public double getSamplingDelay() { return 0; }
            }));
            platform.start(EAcquisitionMode.VISUALIZATION);
            // Polls for a frame for at most 200 × 10 ms, about 2 s, then goes on even without one.
            for (int i = 0 ; i < 200 && !platform.hasDataReady() ; i++) Thread.sleep(10);
            // Frame info is read only between lockVisualizationData and unlockVisualizationData.
            platform.lockVisualizationData();
            final var frameInfo = platform.getVisualizationLockedFrameInfo();
            assertEquals(16, frameInfo.getShotCount(0));
            assertEquals(32 + 16000, frameInfo.getFrameSize(platform.getVisualizationLockedFrameId()));
            platform.unlockVisualizationData();
            platform.stop();
            final Salvo standard = salvo(true, 1, 0);
            gate(standard, 0, true, false);
            // A plain salvo not wrapped as ISalvoTFM is refused by the TFM firmware.
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> platform.configure(settings(standard)));
        }
        finally
        {
            platform.closeFirmware();
        }
    }

    @Test
    void mantisReceivesThroughTheMuxBank()
    {
        final PlatformGenericGen1 platform = platform("Mantis");
        platform.selectFirmware(TFM);
        platform.openFirmware();
        try
        {
            // Six elements, 20 to 25, over 4 timeslots.
            final IFullSettingsDataGeneric settings = tfmSettings(1, 20, 21, 22, 23, 24, 25);
            platform.configure(settings);
            final SettingsBuffer b = ((GekkoGenericFwGenericSettingsGenerator<?, ?>)platform.currentFirwmareSupport.getSettingsGenerator()).getSetter();
            // Hardware 20 folds onto MUX entry 20 − 16 = 4 and hardware 25 onto entry 9, so
            // mux_rx_4 and mux_rx_9 are set; no element folds onto entry 3.
            assertEquals(1, b.get("sum_active_ch_20", 0));
            assertEquals(1, b.get("mux_rx_4", 0));
            assertEquals(1, b.get("mux_rx_9", 3));
            assertEquals(0, b.get("mux_rx_3", 0));
            // the frame header stays the one of the folded elements
            final IAcquisitionInformationEx info = (IAcquisitionInformationEx)platform.getAcquisitionInformation(TFM, settings);
            assertEquals(info.getFrameFwSize(), b.get("frame_size", 0));
            // 24 = 4 timeslots × 6 elements, and the frame size and sample count match the
            // acquisition information computed for the same settings.
            assertEquals(24, b.get("shot_count", 0));
            assertEquals(info.getBlockDescriptor(0)[4], b.get("sample_count", 0));
        }
        finally
        {
            platform.closeFirmware();
        }
    }

    @Test
    void emissionDecimatorKeepsEveryNthTimeslot()
    {
        final Salvo salvo = salvo(true, 5, 0, 1, 2, 3, 4);
        // With decimation 2, timeslots 0, 2 and 4 of 5 are kept, giving a count of 3.
        final IFullSettingsDataGeneric decimated = GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator(settings(tfm(salvo, 2)));
        assertEquals(3, decimated.getSalvoes().get(0).getTimeslotCount());
        // The kept timeslot is the same object as the source's timeslot 4, not a copy.
        assertSame(salvo.getTimeslot(4), decimated.getSalvoes().get(0).getTimeslot(2));
    }

    @Test
    void acquisitionInformationOfTfmCategories()
    {
        for (String name : new String[] {"Gekko", "Salamander"})
        {
            final PlatformGenericGen1 platform = platform(name);
            // TFM: 16 A-scans of 1000 8-bit samples; TFM_HR: decimation 2, 8 A-scans of 16 bits; ATFM: 16 bits
            assertArrayEquals(new int[] {32 + 16000, 32 + 32000}, size(platform.getAcquisitionInformation(TFM, tfmSettings(1))));
            // TFM_HR with decimation 2 keeps 8 A-scans of 16-bit samples: 8 × 2000 = 16000 on both
            // sides.
            assertArrayEquals(new int[] {32 + 16000, 32 + 16000}, size(platform.getAcquisitionInformation(TFM_HR, tfmSettings(2))));
            assertArrayEquals(new int[] {32 + 32000, 32 + 32000}, size(platform.getAcquisitionInformation(ATFM, tfmSettings(1))));
        }
        // Mantis: elements 0, 16, 32 share MUX entry 0, element 33 entry 1: 2 A-scans a timeslot
        assertArrayEquals(new int[] {32 + 8000, 32 + 16000}, size(platform("Mantis").getAcquisitionInformation(TFM, tfmSettings(1, 0, 16, 32, 33))));
        // 65 distinct elements, 0 to 64, are refused on Gekko.
        assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> platform("Gekko").getAcquisitionInformation(TFM, tfmSettings(1, IntStream.range(0, 65).toArray())));
    }

    @Test
    void frameBuilderSignalTypeFollowsAtfm()
    {
        final PlatformGenericGen1 platform = platform("Gekko");
        platform.selectFirmware(ATFM);
        // ATFM uses the Compatibility signal type; the firmware is unselected before TFM is
        // selected, and TFM uses another signal type.
        assertEquals(Compatibility, platform.getFrameBuilderSignalType());
        platform.unselectFirmware();
        platform.selectFirmware(TFM);
        assertNotEquals(Compatibility, platform.getFrameBuilderSignalType());
    }
}

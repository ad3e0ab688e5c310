package fr.m2m.hal.platform.portable.generic.fw.tfm;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.settings.data.implementations.base.Salvo;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import org.junit.jupiter.api.Test;

import static fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest.gate;
import static fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest.platform;
import static fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest.salvo;
import static fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest.settings;
import static fr.m2m.hal.platform.portable.generic.fw.AcquisitionInformationTest.tfm;
import static fr.m2m.hal.fw.EnumFirmwareCategory.*;
import static org.junit.jupiter.api.Assertions.*;

public class TfmFirmwareTest
{
    /** 4 timeslots, 4 reception elements, 1000 samples: 16 A-scans. */
    private static IFullSettingsDataGeneric tfmSettings(final int decimation, final int... elements)
    {
        return settings(tfm(salvo(true, 4, elements), decimation));
    }

    private static int[] size(final IAcquisitionInformation info)
    {
        return new int[] {info.getFrameFwSize(), info.getFrameSwSize()};
    }

    @Test
    void supportsGiveTheirProperties()
    {
        final PlatformGekkoGeneric gekko = platform("Gekko");
        assertSame(gekko.getFirmwareProperties(TFM), gekko.getFirmwareProperties(TFM).asFwTFMProperties());
        assertSame(gekko.getFirmwareProperties(ATFM), gekko.getFirmwareProperties(ATFM).asFwATFMProperties());
        assertThrows(HALUnsupportedOperationException.class, () -> gekko.getFirmwareProperties(TFM).asFwStandardProperties());
        assertThrows(HALUnsupportedOperationException.class, () -> gekko.getFirmwareProperties(STANDARD).asFwATFMProperties());
        assertEquals(1733875200, platform("Salamander").getFirmwareProperties(ATFM).getFwTimestamp());
        assertFalse(platform("Mantis").isFirmwareAvailable(ATFM));
    }

    @Test
    void configureFullMatrix()
    {
        final PlatformGekkoGeneric platform = platform("Salamander");
        platform.selectFirmware(TFM);
        platform.openFirmware();
        try
        {
            platform.configure(tfmSettings(1, 0, 1, 2, 3));
            final IAcquisitionInformationEx info = platform.getAcquisitionInformation();
            assertArrayEquals(new int[] {0, 0, 0, 16, 500, 32}, info.getBlockDescriptor(0));
            assertArrayEquals(new int[] {32 + 16000, 32 + 32000}, size(info));
            final Salvo standard = salvo(true, 1, 0);
            gate(standard, 0, true, false);
            assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> platform.configure(settings(standard)));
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
        final IFullSettingsDataGeneric decimated = GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator(settings(tfm(salvo, 2)));
        assertEquals(3, decimated.getSalvoes().get(0).getTimeslotCount());
        assertSame(salvo.getTimeslot(4), decimated.getSalvoes().get(0).getTimeslot(2));
    }

    @Test
    void acquisitionInformationOfTfmCategories()
    {
        for (String name : new String[] {"Gekko", "Salamander"})
        {
            final PlatformGekkoGeneric platform = platform(name);
            assertArrayEquals(new int[] {32 + 16000, 32 + 32000}, size(platform.getAcquisitionInformation(TFM, tfmSettings(1, 0, 1, 2, 3))));
            assertArrayEquals(new int[] {32 + 16000, 32 + 16000}, size(platform.getAcquisitionInformation(TFM_HR, tfmSettings(2, 0, 1, 2, 3))));
            assertArrayEquals(new int[] {32 + 32000, 32 + 32000}, size(platform.getAcquisitionInformation(ATFM, tfmSettings(1, 0, 1, 2, 3))));
            assertArrayEquals(new int[] {32 + 16000, 32 + 32000}, size(platform.getAcquisitionInformation(TFM, tfmSettings(1, 0, 1, 2, 3))));
        }
        // Mantis: elements 0, 16, 32 share MUX entry 0, element 33 entry 1: 2 A-scans a timeslot
        final IAcquisitionInformationEx mantis = (IAcquisitionInformationEx)platform("Mantis").getAcquisitionInformation(TFM, tfmSettings(1, 0, 16, 32, 33));
        assertArrayEquals(new int[] {0, 0, 0, 8, 500, 32}, mantis.getBlockDescriptor(0));
        assertThrows(HALSettingsGeneratorDataInvalidException.class, () -> platform("Gekko").getAcquisitionInformation(TFM, tfmSettings(1, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63, 64)));
    }

    @Test
    void frameBuilderSignalTypeFollowsAtfm()
    {
        final PlatformGenericGen1 platform = (PlatformGenericGen1)platform("Gekko");
        platform.selectFirmware(ATFM);
        assertEquals(PlatformGenericGen1.FrameBuilderSignalType.Compatibility, platform.getFrameBuilderSignalType());
        platform.unselectFirmware();
        platform.selectFirmware(TFM);
        assertNotEquals(PlatformGenericGen1.FrameBuilderSignalType.Compatibility, platform.getFrameBuilderSignalType());
    }
}

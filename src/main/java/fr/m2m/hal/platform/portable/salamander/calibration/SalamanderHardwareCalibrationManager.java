package fr.m2m.hal.platform.portable.salamander.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.calibration.MantisHardwareCalibrationManager;

import java.io.File;

/**
 * Salamander calibration: the Mantis EEPROM layout (2 conventional HT tables, 2 conventional gain tables in RAW blocks with
 * CRC, PA gain in an ASCII block) with PA HT groups 1-64 and 65-128.
 */
public class SalamanderHardwareCalibrationManager extends MantisHardwareCalibrationManager {

    public SalamanderHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties, final File defaultCalibrationRoot) {
        super(dataProvider, platformProperties, defaultCalibrationRoot, new String[] {"1-64", "65-128"});
    }
}

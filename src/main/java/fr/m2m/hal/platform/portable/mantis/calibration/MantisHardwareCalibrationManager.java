/*
 * Supplies the calibration tables of a Mantis board to the generic calibration manager.
 * Conventional gain tables are read from raw EEPROM blocks, the PA gain table from an ASCII EEPROM
 * block, and PA HT tables are keyed by group names. The constructor passes the counts of
 * conventional HT and gain tables to the parent. Each factory method returns a calibration object
 * whose EEPROM block is built on demand from the shared data provider at fixed addresses. A
 * subclass can change only the PA HT group names, through the protected constructor.
 */
package fr.m2m.hal.platform.portable.mantis.calibration;

import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainConvLegacy;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationGainPA;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationHTPA;
import fr.m2m.hal.platform.portable.generic.calibration.HardwareCalibrationManager;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationChannel;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationPA;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortASCII;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.EepromBlockShortRaw;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.io.File;

/**
 * Mantis calibration: 2 conventional HT tables, 2 conventional gain tables (RAW blocks with CRC, one block a table),
 * PA gain (ASCII block) and PA HT groups 1-8 and 9-16.
 */
public class MantisHardwareCalibrationManager extends HardwareCalibrationManager {

    /**
     * These counts are handed to the parent constructor. The gain count also sizes the
     * conventional gain calibration built below.
     */
    private static final int GROUP_CONV_HT_COUNT = 2;
    private static final int GROUP_CONV_GAIN_COUNT = 2;
    /**
     * All blocks live in EEPROM 0. Conventional gain tables sit back to back from address 0, each
     * 0x80 long. The PA gain block starts at 0x400 and spans 0x100.
     */
    private static final int EEPROM_ID = 0;
    private static final int CONV_GAIN_ADDRESS = 0x000;
    private static final int CONV_GAIN_BLOCK_SIZE = 0x080;
    private static final int PA_GAIN_ADDRESS = 0x400;
    private static final int PA_GAIN_BLOCK_SIZE = 0x100;

    private final IDataProvider dataProvider;
    private final File calibrationRoot;
    /**
     * Names of the PA HT groups given to HardwareCalibrationHTPA. The public constructor uses 1-8
     * and 9-16.
     */
    private final String[] paHtGroups;

    public MantisHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties, final File defaultCalibrationRoot) {
        this(dataProvider, platformProperties, defaultCalibrationRoot, new String[] {"1-8", "9-16"});
    }

    /** The same EEPROM layout with other PA HT groups (file names paHT&lt;group&gt;.csv). */
    protected MantisHardwareCalibrationManager(final IDataProvider dataProvider, final IPlatformProperties platformProperties, final File defaultCalibrationRoot,
            final String[] paHtGroups) {
        super(GROUP_CONV_HT_COUNT, GROUP_CONV_GAIN_COUNT, defaultCalibrationRoot, platformProperties);
        this.dataProvider = dataProvider;
        // The default root is also kept here because each calibration object built below is given
        // it as its root.
        this.calibrationRoot = defaultCalibrationRoot;
        this.paHtGroups = paHtGroups;
    }

    @Override
    public IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy() {
        return new HardwareCalibrationGainConvLegacy(GROUP_CONV_GAIN_COUNT, calibrationRoot) {
            @Override
            public IEepromData createEpromBlock(final int arrayIdx) {
                // Block address for a table index: index 0 starts at 0x000 and index 1 at 0x080.
                // With two tables, the last block ends at 0x100, below the PA gain block at 0x400.
                return new EepromBlockShortRaw(dataProvider, EEPROM_ID, CONV_GAIN_ADDRESS + arrayIdx * CONV_GAIN_BLOCK_SIZE, CONV_GAIN_BLOCK_SIZE);
            }
        };
    }

    @Override
    public IHardwareCalibrationPA createHardwareCalibrationGainPA() {
        return new HardwareCalibrationGainPA(calibrationRoot) {
            @Override
            public IEepromData createEpromBlock() {
                return new EepromBlockShortASCII(dataProvider, EEPROM_ID, PA_GAIN_ADDRESS, PA_GAIN_BLOCK_SIZE);
            }
        };
    }

    @Override
    public IHardwareCalibrationChannel createHardwareCalibrationHTPA() {
        // The empty braces make an anonymous subclass that overrides nothing. Unlike the gain
        // tables, the HT tables get only the group names and the calibration root, with no EEPROM
        // block.
        return new HardwareCalibrationHTPA(paHtGroups, calibrationRoot) {
        };
    }
}

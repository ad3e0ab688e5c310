package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

/**
 * Block of an eeprom of the platform: eeprom identifier, address and size of the block, read and written through
 * the data provider.
 */
public abstract class AEepromBlock implements IEepromData {

    private final IDataProvider dataProvider;
    private final int eepromId;
    private final int blockAddress;
    private final int blockSize;

    /**
     * @param dp   Data provider giving access to the eeprom.
     * @param id   Identifier of the eeprom.
     * @param adr  Address of the block inside the eeprom.
     * @param size Size of the block in bytes.
     */
    protected AEepromBlock(final IDataProvider dp, final int id, final int adr, final int size) {
        this.dataProvider = dp;
        this.eepromId = id;
        this.blockAddress = adr;
        this.blockSize = size;
    }

    protected IDataProvider getDataProvider() {
        return dataProvider;
    }

    protected int getEepromId() {
        return eepromId;
    }

    protected int getBlockAddress() {
        return blockAddress;
    }

    protected int getBlockSize() {
        return blockSize;
    }
}

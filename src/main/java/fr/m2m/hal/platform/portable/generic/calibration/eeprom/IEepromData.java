package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

/**
 * Generic interface to manipulate an eeprom block.
 */
public interface IEepromData {

    /**
     * Read an eeprom block on the platform.
     *
     * @return True if the eeprom block is read.
     */
    public abstract boolean read();

    /**
     * Return the read data.
     *
     * @return List of short on 16 bits.
     */
    public short[] getData();

    /**
     * Check if the block has already been read.
     *
     * @return True if the block was already read.
     */
    public abstract boolean hasBeenRead();

    /**
     * Write the data in the eeprom block.
     *
     * @param data List of short (16 bits).
     * @return True if the write operation is a success.
     */
    public abstract boolean write(final short[] data);

    /**
     * Set the eeprom block as empty.
     *
     * @return True if the erase operation is a success.
     */
    public abstract boolean clear();
}

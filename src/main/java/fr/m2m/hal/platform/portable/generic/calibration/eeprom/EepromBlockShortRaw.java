package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Eeprom block of short (16bits) data stored in RAW.
 */
public class EepromBlockShortRaw extends AEepromBlock {

    /* _____ ATTRIBUTES _____ */

    private short[] data;
    /**
     * Value of an erased word. clear() writes it and write() pads with it, and read() treats a
     * trailing run of it as free space.
     */
    public final short EMPTY_VALUE = (short) 0xFFFF;

    /* _____ CONSTRUCTORS _____ */
    /**
     * Create an eeprom block of RAW short values.
     *
     * @param dp   Data provider implementing the <code>DataProvider</code> interface.
     * @param id   Identifier of the eeprom.
     * @param adr  Address of the block inside the eeprom.
     * @param size Maximum (and minimum) size of the block.
     */
    public EepromBlockShortRaw(final IDataProvider dp, final int id, final int adr, final int size) {
        super(dp, id, adr, size);
    }


    /* _____ PUBLIC METHODS _____ */

    @Override
    public boolean hasBeenRead() {
        return (data != null) && (data.length > 0);
    }

    @Override
    public boolean read() {

        // Allocate a buffer
        ByteBuffer buffer = ByteBuffer.allocateDirect(getBlockSize());
        // Must match the order used by write(), or the values and the CRC32 are read byte-swapped.
        buffer.order(ByteOrder.nativeOrder());

        // Read the eeprom's data
        final boolean isRead = getDataProvider().readEprom(getEepromId(), buffer, getBlockAddress(), buffer.capacity());

        // Check if an error is triggered
        if (!isRead) {
            return false;
        }

        // Put the buffer to a ShortBuffer (16 bits, easier)
        ShortBuffer sb = buffer.asShortBuffer();

        // Extract the data from the ShortBuffer
        this.data = new short[buffer.capacity() / Short.BYTES];
        sb.get(this.data);

        // Read the data size (empty data are 0xFFFFs, which the data and the CRC32 may hold too): the CRC32 ends at
        // the last value that is not empty, or after it when it ends with 0xFFFFs: at the first end where it matches
        int i;
        // i becomes the count of values up to the last one that is not 0xFFFF. If all are 0xFFFF
        // it stays 0 and the loop below does not run.
        for (i = this.data.length; i > 0 && this.data[i - 1] == EMPTY_VALUE; i--) ;

        int dataSize = 0;
        int dataCrc = 0;
        int expectCrc = 0;
        // Tries each end, in shorts, where the 4-byte CRC32 closes the block. It starts at the
        // trimmed end (at least 3, so at least one value) and moves forward while the CRC32 does
        // not match. Example: 3 values plus a CRC32 ending in 0xFFFF trim to i=4, which fails, and
        // end=5 matches with dataSize=6.
        for (int end = Math.max(i, 3); i > 0 && end <= this.data.length && (dataSize == 0 || dataCrc != expectCrc); end++) {
            // Locate the CRC32, stored right after the data
            dataSize = (end * Short.BYTES) - Integer.BYTES;

            //-- Check the CRC32
            // Set the buffer position to the beginning of the data
            buffer.rewind();
            // Read the stored CRC32
            dataCrc = buffer.getInt(dataSize);
            // Limit the buffer to the data
            buffer.limit(dataSize);
            // Compute the CRC32
            CRC32 c = new CRC32();
            c.update(buffer);
            expectCrc = (int) c.getValue();
            // Clear the buffer
            buffer.clear();
        }

        // dataSize stays 0 when every word is 0xFFFF or the block holds fewer than 3 shorts.
        if (dataSize <= 0) {
            // The data doesn't even store the CRC32
            this.data = null;
            return false;
        }

        // No end matched. The logged values come from the last end tried.
        if (dataCrc != expectCrc) {
            // The data is corrupt
            LogSettings.printLn(String.format("[EEPROM] Id=%d at adr=0x%08X is corrupted !",
                    getEepromId(), getBlockAddress()));
            LogSettings.printLn(String.format("[EEPROM] dataSize=%d (+crc); Crc read==0x%08X; Crc expected==0x%08X",
                    dataSize, dataCrc, expectCrc));
            this.data = null;
            return false;
        } else {
            LogSettings.printLn(String.format("[EEPROM] Id=%d at adr=0x%08X is loaded (CRC=0x%08X)",
                    getEepromId(), getBlockAddress(), dataCrc));
        }

        // Fill the remaining values with the last data value
        final short fill = this.data[(dataSize / Short.BYTES) - 1];
        // The CRC32 and padding words are replaced, so getData() always has getBlockSize()/2
        // values. Example: 8 shorts holding {5, 7} become {5, 7, 7, 7, 7, 7, 7, 7}.
        for (i = dataSize / Short.BYTES; i < this.data.length; ++i) {
            this.data[i] = fill;
        }

        return true;
    }

    @Override
    public short[] getData() {
        return this.data;
    }

    @Override
    public boolean write(short[] data) {

        // Allocate a buffer
        ByteBuffer buffer = ByteBuffer.allocateDirect(getBlockSize());
        buffer.order(ByteOrder.nativeOrder());
        // Initialize the buffer
        ShortBuffer sb = buffer.asShortBuffer();
        // Unused words stay 0xFFFF, so read() can trim them.
        short[] emptyData = new short[getBlockSize() / Short.BYTES];
        Arrays.fill(emptyData, EMPTY_VALUE);
        sb.put(emptyData);
        // Rewinds the short view, which put() moved, so the data starts at word 0.
        sb.clear();
        // Set the data
        sb.put(data);
        final int dataSize = data.length * Short.BYTES;
        buffer.rewind();
        // Limits the CRC32 to the data bytes only, matching what read() checks.
        buffer.limit(dataSize);
        // Compute the CRC32
        CRC32 c = new CRC32();
        c.update(buffer);
        // Restores the full limit. The CRC32 is stored just past the data, and the whole block is
        // written.
        buffer.clear();
        // Store the CRC32
        buffer.putInt(dataSize, (int) c.getValue());

        // Write the eeprom's data
        return getDataProvider().writeEprom(getEepromId(), buffer, getBlockAddress(), buffer.capacity());
    }

    @Override
    public boolean clear() {
        // Allocate a buffer
        ByteBuffer buffer = ByteBuffer.allocateDirect(getBlockSize());
        buffer.order(ByteOrder.nativeOrder());
        ShortBuffer sb = buffer.asShortBuffer();
        // Initialize the buffer
        short[] emptyData = new short[buffer.capacity() / Short.BYTES];
        Arrays.fill(emptyData, EMPTY_VALUE);
        // Only the short view moves, so the byte buffer is still at position 0 for the write.
        sb.put(emptyData);
        // Cleared so hasBeenRead() returns false until the next successful read().
        this.data = null;
        // Erase eeprom's data
        return getDataProvider().writeEprom(getEepromId(), buffer, getBlockAddress(), buffer.capacity());
    }

}

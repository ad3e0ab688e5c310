package fr.m2m.hal.platform.portable.generic.calibration.eeprom;

import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Eeprom block of short (16bits) data stored in ASCII.
 */
public class EepromBlockShortASCII extends AEepromBlock {
	
	/* _____ ATTRIBUTES _____ */
	
	private short[] data; 
	
	
	/* _____ CONSTRUCTORS _____ */
	/**
	 * Create an eeprom block of ASCII short values.
	 * 
	 * @param dp
	 *            Data provider implementing the <code>DataProvider</code>
	 *            interface.
	 * @param id
	 *            Identifier of the eeprom.
	 * @param adr
	 *            Address of the block inside the eeprom.
	 * @param size
	 *            Maximum (and minimum) size of the block.
	 */
	public EepromBlockShortASCII(final IDataProvider dp, final int id, final int adr, final int size) {
		super(dp, id, adr, size);
	}
	
	/* _____ PUBLIC METHODS _____ */
	@Override
	public boolean hasBeenRead() {
		// Only a non-empty parse counts as read, and read() never stores an empty array, so a
		// block with no leading number is never reported as read.
		return (data != null) && (data.length > 0);
	}
	
	@Override
	public boolean read() {
		
		// Allocate a buffer
		ByteBuffer buffer = ByteBuffer.allocateDirect(getBlockSize());
		// Read the eeprom's data
		final boolean isRead = getDataProvider().readEprom(getEepromId(), buffer,
														getBlockAddress(), 
														buffer.capacity());
		// Check if an error is triggered
		if (!isRead) {
			// Erase the buffer content
			buffer.clear();
			return false;
		}
		
		// Extract data
		this.data = parseArray(buffer);
		// Erase the buffer content
		buffer.clear();
		
		// No leading number, for example after clear() filled the block with 0xFF, so the block is
		// treated as unread rather than stored as an empty array.
		if (data.length == 0) {
			data = null;
			return false;
		}
		
		return true;
	}
	
	/*
	 * Parse and return the ASCII short array that is in ASCII in a byte buffer.
	 */
	private static short[] parseArray(final ByteBuffer bb) {
		
		short[] result;
		int index;
		
		// Convert the bytebuffer to string
		bb.rewind();
		final byte[] bytes = new byte[bb.capacity()];
		bb.get(bytes);
		// Decoded with the platform default charset. Bytes after the last newline (zeros left by
		// write(), 0xFF left by clear()) form a final token that fails to parse and ends the
		// values.
		final String asString = new String(bytes);
		
		// Split it
		final String[] values = asString.split("\n");
		
		// Convert values operation
		result = new short[values.length];
		index = 0;
		try {
			// Parsing stops at the first token that is not a short. For "12\n-3\nxx\n7" the result
			// is {12, -3}, and the 7 is dropped.
			for (; index < result.length; ++index) {
				result[index] = Short.parseShort(values[index]);
			}
		} catch (final NumberFormatException nfe) {
			// Stop at the first value that is not a number
		}
		
		// If the index is less than the capacity of short[], compact it !
		if (index != result.length) {
			// Keeps only the values parsed before the first failure.
			result = Arrays.copyOf(result, index);
		}
		
		return result;
	}
	
	@Override
	public short[] getData() {
		return data;
	}
	
	@Override
	public boolean write(final short[] data) {
		
		// Create the buffer to write
		StringBuilder str = new StringBuilder();
		for (final short v : data) {
			// Concatenate all the value to a single string
			str.append(v);
			// Terminate each element with a newline
			str.append("\n");
		}
		// Store it in a byte buffer
		ByteBuffer buffer = ByteBuffer.allocateDirect(getBlockSize());
		// The text must fit the block. Each value takes up to 7 bytes ("-32768" and a newline),
		// and longer text throws BufferOverflowException. Bytes past the text stay zero.
		buffer.put(str.toString().getBytes());
		// The whole capacity is written from position 0, so the zero tail goes to the eeprom too.
		buffer.rewind();
		
		// Write the eeprom's data
		final boolean isWritten = getDataProvider().writeEprom(getEepromId(), buffer,
																getBlockAddress(),
																buffer.capacity());
		
		// Check if an error is triggered
		if (!isWritten) {
			// Erase the buffer content
			buffer.clear();
			return false;
		}
		
		buffer.clear();
		
		return true;
	}
	
	@Override
	public boolean clear() {

		// Allocate a buffer
		ByteBuffer buffer = ByteBuffer.allocateDirect(getBlockSize());
		
		// Generate an empty byte array
		byte[] emptyData = new byte[getBlockSize()];
		// The 0xFF bytes never parse as a number, so a later read() returns false.
		Arrays.fill(emptyData, (byte)0xFF);
		
		// Add the empty byte array to the buffer
		buffer.put(emptyData);
		buffer.rewind();
		
		// Erase eeprom's data
		final boolean isWritten = getDataProvider().writeEprom(getEepromId(), buffer,
																getBlockAddress(), 
																buffer.capacity());
		
		// Check if an error is triggered
		if (!isWritten) {
			// Erase the buffer content
			buffer.clear();
			return false;
		}
		
		buffer.clear();
		
		return true;
	}

}

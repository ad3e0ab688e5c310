/*
 * Holds one conventional-gain table per channel group as a LinearizationTool. Each table is read
 * from an EEPROM block supplied by the subclass, or from a default CSV file when that block cannot
 * be read. linearizeValue maps channels 0–1 and 2–3 to tables 0 and 1 and converts a value through
 * the matching tool. Persistent writes and resets clear every group, change the EEPROM, and then
 * run initialize again, so all tables are reloaded.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;

import java.io.File;

public abstract class HardwareCalibrationGainConvLegacy implements IHardwareCalibrationChannel {
	
	private static String DEFAULT_CALIB_FILE_NAME = "convGain_db2db_";

	/**
	 * Linearized table.
	 */
	private final LinearizationTool[] linearizationTool;
	private final File calibrationFileRoot;
	/**
	 * Result array shared by all channels; each linearizeValue call hands it back to
	 * getValueLinearized and replaces it with the returned array.
	 */
	private double[] cacheResult;
	private boolean initialized = false;

	/**
	 * A flag to indicate whether the calibration is stored on the beta board or is one of the data delivered in this application
	 */
	private final boolean[] fromCalibration;

	/**
	 * Called again for every read, write or clear, so each operation works on a newly created
	 * block for that group.
	 */
	public abstract IEepromData createEpromBlock(int arrayIdx);
	
		
	
	/**
	 * The step and precision go into every LinearizationTool built here; the step also scales
	 * getMaxValue.
	 */
	private final double TABLE_STEP = 1;
	private final double TABLE_PRECISION = 10;

	// -------------------
	// --- CONSTRUCTOR ---
	// -------------------

	public HardwareCalibrationGainConvLegacy(final int groupCount, final File calibrationFileRoot) {
		this.calibrationFileRoot=calibrationFileRoot;

		this.linearizationTool = new LinearizationTool[groupCount];
		this.fromCalibration = new boolean[groupCount];
	}

	// ------------
	// --- INIT ---
	// ------------

	@Override
	public boolean initialize() {
		for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
			short[] data;
			IEepromData block=this.createEpromBlock(groupIdx);
					// A successful EEPROM read wins and marks the group as calibrated; otherwise
					// the default "convGain_db2db_" CSV for the channel pair is used.
					if(block.read()){
						 data=block.getData();
						fromCalibration[groupIdx]=true;
					}else{
						data =  new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv")).getData();
						fromCalibration[groupIdx]=false;
					}
			
					this.linearizationTool[groupIdx] = new LinearizationTool(
							data,
							TABLE_STEP,
							TABLE_PRECISION);
		}
		this.initialized = true;
		return initialized;
	}
	

	@Override
	public boolean hasBeenInitialized() {
		return this.initialized;
	}
	
	/**
	 * Empties every group, not just one, and leaves initialized false, so callers run initialize
	 * right after.
	 */
	private void clear(){
		this.initialized = false;
		for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
			this.linearizationTool[groupIdx] = null;
			this.fromCalibration[groupIdx] = false;
		}
		
	}
	
	private String convertGroupToCh(int groupIdx){
		int ch=groupIdx*2+1;
		return ""+ch+"-"+(ch+1); 	
	}

	// ----------------------
	// --- IHALCALIBRATED ---
	// ----------------------

	@Override
	public int getCalibrationTableCount() {
		return this.linearizationTool.length;
	}

	@Override
	public String getChannelName(final int channelIdx) {
		return "" + (channelIdx + 1);
	}

	// -----------------
	// --- FUNCTIONS ---
	// -----------------

	private static final int getTableIdx(final int channelIdx) {
		int tableIdx;
		// Channels 0 and 1 share table 0, and channels 2 and 3 share table 1, so channels 2–3 need
		// at least two groups.
		switch (channelIdx) {
			case 0:
			case 1:
				tableIdx = 0;
				break;
			case 2:
			case 3:
				tableIdx = 1;
				break;
			default:
				throw new HALInternalException("Invalid conventional channel \"" + channelIdx + "\"");
		}
		return tableIdx;
	}

	@Override
	public double linearizeValue(final int channelIdx, final double value) {
		final int tableIdx = getTableIdx(channelIdx);
		// Element 0 of the returned array is the converted value; element 1 is checked below.
		this.cacheResult = this.linearizationTool[tableIdx].getValueLinearized(value, this.cacheResult);
		if (this.cacheResult[1] > 0) {// indice is used not only for conventional beams, it is not possible to know
										// when the indice out of range exception is triggered when in conventional beams
										// it must not be supported -> slope is > 0 otherwise indice = 0
			throw new HALInternalException("Conv gain value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value
					+ ">");
		}
		return this.cacheResult[0];
	}

	@Override
	public double getMinValue(final int channelIdx) {
		return 0.;
	}

	@Override
	public double getMaxValue(final int channelIdx) {
		final int tableIdx = getTableIdx(channelIdx);
		// A 41-entry table with step 1 gives a maximum input of 40.
		return (this.linearizationTool[tableIdx].getCalibrationTable().length - 1) * this.TABLE_STEP;
	}

	// -------------
	// --- TOOLS ---
	// -------------

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
			builder.append("conv gain (db2db) #");
			builder.append(groupIdx);
			builder.append(this.fromCalibration[groupIdx] ? " [CALIB]" : " [DEFAULT]");
			builder.append(" = {");
			if (this.linearizationTool[groupIdx].getCalibrationTable() != null) {
				for (final short s : this.linearizationTool[groupIdx].getCalibrationTable()) {
					builder.append(" ");
					builder.append(s);
				}
			}
			builder.append(" }\n");
		}
		return builder.toString();
	}

	// ---------------------------
	// --- IHARDWARECALIBRATION ---
	// ---------------------------

	@Override
	public boolean hasCalibration(final int groupIdx) {
		return this.fromCalibration[groupIdx];
	}

	@Override
	public short[] getCalibrationTableData(final int groupIdx) {
		return this.linearizationTool[groupIdx].getCalibrationTable();
	}

	@Override
	public boolean setCalibrationTableData(final int groupIdx, final short[] data, final boolean persist) {
		if (persist) {
			// Persisting rebuilds all groups from EEPROM or defaults. The non-short-circuit &
			// still runs initialize when the write fails, and true is returned only if both
			// succeed.
			this.clear();
			boolean write=this.createEpromBlock(groupIdx).write(data);
			return this.initialize()&write;
		} else {
			// An in-memory table is reported as not calibrated. A copy is used so the caller's
			// array cannot change the table later.
			this.fromCalibration[groupIdx] = false;
			this.linearizationTool[groupIdx] = new LinearizationTool(data.clone(), this.TABLE_STEP, this.TABLE_PRECISION);
			
			return true;
		}
	}

	@Override
	public boolean resetCalibrationTable(final int groupIdx) {

		this.clear();
		boolean cleared=this.createEpromBlock(groupIdx).clear();
		// The block is cleared before initialize, so this group falls back to its default CSV if
		// its EEPROM block then reads as empty.
		return this.initialize()&cleared;
	}

	@Override
	public boolean reloadCalibration(final int groupIdx) {
		// TODO common code with initialize
		short[] data;
		IEepromData block=createEpromBlock(groupIdx);
		// Only this group is rebuilt, with the same EEPROM-or-default rule as initialize. It
		// returns true whichever source was used.
		if(block.read()){
			data=block.getData();
			fromCalibration[groupIdx]=true;
			
		}else{
			data=new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(groupIdx) + ".csv")).getData();
			fromCalibration[groupIdx]=false;
		}
		this.linearizationTool[groupIdx] = new LinearizationTool(
				data,TABLE_STEP, TABLE_PRECISION
				);
		
		
		
		return true;
	}

	

}

/*
 * Holds a single PA-gain table, read from an EEPROM block supplied by the subclass or, failing
 * that, from "paGain.csv". It pushes the table into firmware settings slots. Only group index 0
 * exists: the table accessors reject other indexes, while hasCalibration and reloadCalibration
 * ignore the index. Persistent writes, resets and reloads clear the state and then run initialize
 * again.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.platform.portable.generic.calibration.eeprom.IEepromData;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

import java.io.File;

public abstract class HardwareCalibrationGainPA implements IHardwareCalibrationPA {

	private static String DEFAULT_CALIB_FILE_NAME = "paGain";

	/**
	 * Linearized table.
	 */
	private short[] data;
	private final File calibrationFileRoot;
	private boolean initialized = false;

	private boolean fromCalibration;

	/**
	 * A new block is requested for each read, write or clear.
	 */
	public abstract IEepromData createEpromBlock();

	// -------------------
	// --- CONSTRUCTOR ---
	// -------------------

	public HardwareCalibrationGainPA(final File calibrationFileRoot) {
		this.calibrationFileRoot=calibrationFileRoot;
	}

	// ------------
	// --- INIT ---
	// ------------

	/**
	 * Read calibration values from the EEPROM, or from the default file when the EEPROM has none.
	 *
	 * @return true
	 */
	@Override
	public boolean initialize() {
		
		
		IEepromData block=createEpromBlock();
		// EEPROM data wins when it can be read; otherwise the default file is used and the table
		// is marked as not calibrated.
		if(block.read()){
			data=block.getData();
			fromCalibration=true;
			
		}else{
			data=new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + ".csv")).getData();
			fromCalibration=false;
		}
		this.initialized = true;
		return initialized;
	}

	@Override
	public boolean hasBeenInitialized() {
		return this.initialized;
	}

	// -----------------
	// --- FUNCTIONS ---
	// -----------------
	
	@Override
	public void configureLinearizationSettings(IChunkCalibrationPASetter paSetter) {
		
		int idxSample = 0;
		// After every table value is written, any extra firmware slots repeat the last value: a
		// 10-value table with 16 slots fills slots 10 to 15 with data[9].
		for (; idxSample < this.data.length; idxSample++) {
			paSetter.set_staticParam_pa_gain_value(idxSample, this.data[idxSample]);
		}
		// pad the remaining firmware slots with the last table value
		final int count = paSetter.count_staticParam_pa_gain_values();
		for (; idxSample < count; idxSample++) {
			paSetter.set_staticParam_pa_gain_value(idxSample, this.data[this.data.length-1]);
		}
		
	}
	
	/**
	 * Leaves data null, so configureLinearizationSettings would fail until initialize runs again.
	 */
	private void clear(){
		this.initialized = false;
		this.fromCalibration = false;
		this.data=null;
		
	}

	// -------------
	// --- TOOLS ---
	// -------------

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append("pa gain ");
		builder.append(this.fromCalibration ? "[CALIB]" : "[DEFAULT]");
		builder.append(" = {");
		if (this.data != null) {
			for (final short s : this.data) {
				builder.append(" ");
				builder.append(s);
			}
		}
		builder.append(" }");
		return builder.toString();
	}

	// ---------------------------
	// --- IHARDWARECALIBRATION ---
	// ---------------------------

	@Override
	public boolean hasCalibration(final int groupIdx) {
		// One table serves every index, so groupIdx is ignored.
		return this.fromCalibration;
	}

	@Override
	public short[] getCalibrationTableData(final int groupIdx) {
		// Only index 0 is valid; any other index throws HALInvalidValueException.
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}
		return this.data;
	}

	@Override
	public boolean resetCalibrationTable(final int groupIdx) {
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}
		//TODO common code with initialize()
		this.clear();
		boolean cleared=this.createEpromBlock().clear();
		// The non-short-circuit & always reloads; the result is true only if the clear and the
		// reload both succeed.
		return this.initialize()&cleared;
	}

	@Override
	public boolean setCalibrationTableData(final int groupIdx, final short[] data, final boolean persist) {
		if (groupIdx != 0) {
			throw new HALInvalidValueException("groupIdx", groupIdx);
		}
		if (persist) {
			this.clear();
			boolean write=this.createEpromBlock().write(data);
			return this.initialize()&write;
		} else {
			// Kept as a copy in memory only, and reported as default rather than calibrated.
			this.data = data.clone();
			this.fromCalibration = false;
			return true;
		}
	}

	@Override
	public boolean reloadCalibration(final int groupIdx) {
		// groupIdx is not checked here; the single table is reloaded whatever the argument.
		this.clear();
		return this.initialize();
	}

}

/*
 * Holds one conventional-gain table per channel group, loaded only from default CSV files, and
 * copies the tables into firmware settings slots. initialize must run before
 * configureLinearizationSettings, because the per-group arrays stay null until then.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

import java.io.File;

/**
 * Conventional gain calibration (dB to linear), loaded from the default calibration files
 * (e.g. convGain_db2lin_1-2.csv).
 */
public class HardwareCalibrationGainConv implements IHardwareCalibrationConv {

	/**
	 * Prefix of the default file name; the group's channel pair and ".csv" are appended.
	 */
	private static String DEFAULT_CALIB_FILE_NAME = "convGain_db2lin_";

	/**
	 * Linearized table.
	 */
	private final short[][] data;
	private final File calibrationFileRoot;
	private boolean initialized = false;

	/**
	 * A flag to indicate whether the calibration is stored on the beta board or is one of the data delivered in this application
	 */
	private final boolean[] fromCalibration;

	// -------------------
	// --- CONSTRUCTOR ---
	// -------------------

	public HardwareCalibrationGainConv(final int groupCount, final File calibrationFileRoot) {
		this.calibrationFileRoot=calibrationFileRoot;

		// Inner arrays are only allocated by initialize.
		this.data = new short[groupCount][];
		this.fromCalibration = new boolean[groupCount];
	}

	// ------------
	// --- INIT ---
	// ------------

	@Override
	public boolean initialize() {
		for (int idxGroup = 0; idxGroup < this.data.length; idxGroup++) {
			
			// Group 0 reads "convGain_db2lin_1-2.csv" and group 1 reads "convGain_db2lin_3-4.csv"
			// under calibrationFileRoot.
			this.data[idxGroup] = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + convertGroupToCh(idxGroup) + ".csv")).getData();
			// Every group is marked as default, so hasCalibration returns false for all of them
			// after initialize.
			this.fromCalibration[idxGroup] = false;
		}
		
		
		this.initialized = true;
		return initialized;
	}
	

	@Override
	public boolean hasBeenInitialized() {
		return this.initialized;
	}
	
	
	private String convertGroupToCh(int groupIdx){
		// Maps a group to its two 1-based channels: group 0 gives "1-2", group 2 gives "5-6".
		int ch=groupIdx*2+1;
		return ""+ch+"-"+(ch+1); 	
	}

	// -----------------
	// --- FUNCTIONS ---
	// -----------------
	@Override
	public void configureLinearizationSettings(IChunkCalibrationConvSetter convSetter) {
		for (int groupIdx = 0; groupIdx < data.length; groupIdx++) {
			short[] tab = data[groupIdx];
			int i = 0;
			// Every table value is sent, even when the table is longer than the firmware slot
			// count.
			for (; i < tab.length; i++) {
				convSetter.set_staticParam_conv_gain_value(groupIdx,i, tab[i]);
			}
			// pad the remaining firmware slots with the last table value
			final int count = convSetter.count_staticParam_conv_gain_values(groupIdx);
			// With a 5-value table and 8 slots, slots 5 to 7 all get tab[4]. An empty table throws
			// here as soon as any slot needs padding.
			for (; i < count; i++) {
				convSetter.set_staticParam_conv_gain_value(groupIdx, i, tab[tab.length-1]);
			}
		}
	}
	

	// -------------
	// --- TOOLS ---
	// -------------

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		for (int groupIdx = 0; groupIdx < this.data.length; groupIdx++) {
			builder.append("conv gain (db2lin) #");
			builder.append(groupIdx);
			builder.append(this.fromCalibration[groupIdx] ? " [CALIB]" : " [DEFAULT]");
			builder.append(" = {");
			if (this.data[groupIdx] != null) {
				for (final short s : this.data[groupIdx]) {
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

}

/*
 * Holds one PA HT table per named group, each loaded as a LinearizationTool from "paHT" followed
 * by the group name and ".csv". Channel indexes are group indexes: getTableIdx only checks the
 * range, and getChannelName returns the group name. linearizeValue converts through the group's
 * tool and throws when the tool reports the value as outside the table. The tables are read-only
 * after initialize and always reported as default.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;

public abstract class HardwareCalibrationHTPA implements IHardwareCalibrationChannel {

	/**
	 * The group name is appended to this prefix to form each default file name.
	 */
	private static String DEFAULT_CALIB_FILE_NAME = "paHT";
	
	// step between two successive point in the calibration table
	private final double TABLE_STEP = 1.;
	// gain of the calibration
	private final double TABLE_PRECISION = 1.;

	/**
	 * Linearized table.
	 */
	private final LinearizationTool[] linearizationTool;
	
	private double[] cacheResult;
	private boolean initialized = false;
	public final File calibrationFileRoot;

	/**
	 * A flag to indicate whether the calibration is stored on the beta board or is one of the data delivered in this application
	 */
	private final boolean[] fromCalibration;
	/**
	 * Supplies the file-name suffixes, channel names and the group count; it is the caller's
	 * array, kept without a copy.
	 */
	private final String[] groupName;

	// -------------------
	// --- CONSTRUCTOR ---
	// -------------------

	public HardwareCalibrationHTPA(final String[] groupName, final File calibrationFileRoot) {
		this.calibrationFileRoot=calibrationFileRoot;
		// The tool and flag arrays match the number of group names, so getCalibrationTableCount
		// and the loops agree.
		this.linearizationTool = new LinearizationTool[groupName.length];
		this.fromCalibration = new boolean[groupName.length];
		this.groupName = groupName;
	}

	// ------------
	// --- INIT ---
	// ------------

	@Override
	public boolean initialize() {
		for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
			// A group named "A" loads "paHTA.csv" from calibrationFileRoot.
			final DefaultCalibrationValuesShort dcvs = new DefaultCalibrationValuesShort(new File(calibrationFileRoot, DEFAULT_CALIB_FILE_NAME + groupName[groupIdx] + ".csv"));
			this.linearizationTool[groupIdx] = new LinearizationTool(
					dcvs.getData(),
					this.TABLE_STEP,
					this.TABLE_PRECISION);
			this.fromCalibration[groupIdx] = false;
		}
		

		this.initialized = true;
		return true;
	}
	
	@Override
	public boolean hasBeenInitialized() {
		return this.initialized;
	}

	// ----------------------
	// --- IHALCALIBRATED ---
	// ----------------------

	@Override
	public int getCalibrationTableCount() {
		return this.groupName.length;
	}

	@Override
	public String getChannelName(final int channelIdx) {
		return this.groupName[channelIdx];
	}

	// -----------------
	// --- FUNCTIONS ---
	// -----------------

	private int getTableIdx(final int channelIdx) {
		int tableIdx;
		// Valid indexes are 0 to groupName.length - 1, and the index maps straight to its table;
		// anything else throws HALInternalException.
		if (channelIdx >= 0 && channelIdx < this.groupName.length) {
			tableIdx = channelIdx;
		}
		else {
			throw new HALInternalException("Invalid HT group \"" + channelIdx + "\"");
		}
		return tableIdx;
	}

	@Override
	public double linearizeValue(final int channelIdx, final double value) {
		final int tableIdx = getTableIdx(channelIdx);
		// The shared cache is passed back in and replaced. Element 0 is returned, and a positive
		// element 1 is treated as out of table.
		this.cacheResult = this.linearizationTool[tableIdx].getValueLinearized(value, this.cacheResult);
		if (this.cacheResult[1] > 0) {// indice is used not only for conventional beams, it is not possible to know
										// when the indice out of range exception is triggered when in conventional beams
										// it must not be supported -> slope is > 0 otherwise indice = 0
			throw new HALInternalException("PA HT value out of calibration table! <channelIdx=" + channelIdx + ",value=" + value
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
		// The maximum input is the last table index times the step: 21 entries give 20.0.
		return (this.linearizationTool[tableIdx].getCalibrationTable().length - 1) * this.TABLE_STEP;
	}

	// -------------
	// --- TOOLS ---
	// -------------

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		for (int groupIdx = 0; groupIdx < this.linearizationTool.length; groupIdx++) {
			builder.append("pa HT #");
			builder.append(this.groupName[groupIdx]);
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
	public boolean hasCalibration(final int channelIdx) {
		// Unlike linearizeValue, this skips getTableIdx, so an out-of-range index throws
		// ArrayIndexOutOfBoundsException instead of HALInternalException.
		return this.fromCalibration[channelIdx];
	}

	@Override
	public short[] getCalibrationTableData(final int channelIdx) {
		return this.linearizationTool[channelIdx].getCalibrationTable();
	}

	@Override
	public boolean setCalibrationTableData(final int channelIdx, final short[] data, final boolean persist) {
		// Editing, resetting and reloading are not available for PA HT tables; these methods
		// always throw.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean resetCalibrationTable(final int channelIdx) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean reloadCalibration(final int groupIdx) {
		throw new UnsupportedOperationException();
	}

}

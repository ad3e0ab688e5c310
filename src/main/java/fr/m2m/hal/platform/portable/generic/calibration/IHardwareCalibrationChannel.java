package fr.m2m.hal.platform.portable.generic.calibration;

/**
 * Calibration data for a specific channel.
 */
public interface IHardwareCalibrationChannel extends IHardwareCalibration
{
	/**
	 * Get total calibration tables for this channel.
	 * 
	 * @return the number of calibration tables.
	 */
	int getCalibrationTableCount();

	/**
	 * Get channel name value for a specified channel id.
	 * 
	 * @param index
	 *            the table index.
	 * @return the channel name.
	 */
	String getChannelName(int index);

	/**
	 * Get calibrated value for channel id and raw value.
	 * 
	 * @param index
	 *            the table index.
	 * @param value
	 *            raw value
	 * @return Linearized calibration value.
	 */
	double linearizeValue(int index, double value);

	/**
	 * Get min value for calibration table.
	 * 
	 * @param index
	 *            the table index.
	 * @return min value of the table.
	 */
	double getMinValue(int index);

	/**
	 * Get max value for calibration table.
	 * 
	 * @param index
	 *            the table index.
	 * @return max value of the table.
	 */
	double getMaxValue(int index);

	/**
	 * Get the ID-th calibration table data.
	 * 
	 * @param index
	 *            the table index.
	 * @return the calibration table data.
	 */
	short[] getCalibrationTableData(int index);

	/**
	 * Set the data to the ID-th calibration table.
	 * 
	 * @param index
	 *            the table index.
	 * @param data
	 *            A very long array of gain calibration to set.
	 * @param persist
	 *            set true to save data on local directory.
	 * @return true on success, false else
	 */
	boolean setCalibrationTableData(int index, short[] data, boolean persist);

	/**
	 * Reset the ID-th calibration table with an internal default one.
	 * 
	 * @param index
	 *            the table index.
	 * @return true on success, false else
	 */
	boolean resetCalibrationTable(int index);

	/**
	 * Reload the ID-th calibration table from local path.
	 * 
	 * @param index
	 *            the table index.
	 * @return true on success, false else
	 */
	boolean reloadCalibration(int index);

}

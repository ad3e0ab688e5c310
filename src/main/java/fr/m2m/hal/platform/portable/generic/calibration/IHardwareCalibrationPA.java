package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Calibration data for a specific channel.
 */
public interface IHardwareCalibrationPA extends IHardwareCalibration
{

	/**
	 * Writes the PA linearization settings into the given setter. The manager forwards to this for
	 * the PA gain table in both modes. It skips the conv gain setter in legacy mode instead.
	 */
	void configureLinearizationSettings(IChunkCalibrationPASetter paSetter);

	/**
	 * Get the ID-th calibration table data.
	 * 
	 * @param index
	 *            the table index.
	 * @return A very long array of calibration settings.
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
	 *            set true to save data on local path.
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

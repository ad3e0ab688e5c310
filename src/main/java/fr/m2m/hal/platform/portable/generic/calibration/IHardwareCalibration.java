package fr.m2m.hal.platform.portable.generic.calibration;

/**
 * Common operations of a hardware calibration.
 */
public interface IHardwareCalibration
{
	/**
	 * Initialize calibration data.
	 * 
	 * @return true on success, false else
	 */
	boolean initialize();

	/**
	 * Check if calibration is already avaliable in memory.
	 * 
	 * @return true on success, false else
	 */
	boolean hasBeenInitialized();

	/**
	 * Check if calibration exists for a matching table index
	 * 
	 * @param index
	 *            the table index.
	 * @return true if a calibration exists, false else
	 */
	boolean hasCalibration(int index);
}

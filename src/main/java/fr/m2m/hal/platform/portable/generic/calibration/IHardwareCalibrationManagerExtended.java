/*
 * Extends the calibration manager contract with the group counts, the legacy conv gain flag and
 * direct access to each of the five calibration sets.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

public interface IHardwareCalibrationManagerExtended extends IHardwareCalibrationManager
{

	int getGroupConvGainCount();

	boolean useCalibConvGainLegacy();

	int getGroupPAGainCount();

	IHardwareCalibrationChannel getCalibConvGainLegacy();

	IHardwareCalibrationConv getCalibConvGain();

	IHardwareCalibrationChannel getCalibConvHT();

	IHardwareCalibrationPA getCalibPAGain();

	IHardwareCalibrationChannel getCalibPAHT();

}

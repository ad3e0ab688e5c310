/*
 * Adds one step to the hardware calibration contract: writing the conventional linearization
 * settings through a chunk calibration setter.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;

/**
 * Conventional gain calibration written as firmware tables.
 */
public interface IHardwareCalibrationConv extends IHardwareCalibration
{
	void configureLinearizationSettings(IChunkCalibrationConvSetter convSetter);
}

package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Hardware calibration tables of a platform (gains and HT pulse voltages) and the linearization they give.
 */
public interface IHardwareCalibrationManager
{
	/**
	 * Whether the tables have already been loaded.
	 */
	boolean hasBeenInitialized();

	/** Loads every table (EEPROM, else default files). @return true on success */
	boolean initialize();

	/** Throws HALInternalException when a table does not cover the platform and firmware ranges. */
	void checkCalibration(ISettingsGeneratorPortable portable);

	/** Drops and reloads every table. @return true on success */
	boolean refresh();

	/**
	 * Each linearize method maps a requested value v through the table of group groupId.
	 */
	double linearizeConvAnalogicGain(int groupId, double v);

	double linearizeConvHT(int groupId, double v);

	double linearizePaHT(int groupId, double v);

	/**
	 * The two overloads write, through the setter given, the PA tables or the conventional tables
	 * into the settings buffer.
	 */
	void configureLinearizationSettings(IChunkCalibrationPASetter paSetter);

	void configureLinearizationSettings(IChunkCalibrationConvSetter convSetter);
}

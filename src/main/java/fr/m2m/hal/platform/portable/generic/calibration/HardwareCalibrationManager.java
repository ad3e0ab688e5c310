/*
 * Holds a portable platform's five calibration sets: conv gain (legacy or table form), conv HT, PA
 * gain and PA HT. It builds them lazily, checks their ranges against platform limits and generator
 * settings, and routes linearization calls to them. initialize() creates any missing set, then
 * initializes each set in a fixed order and stops at the first failure; refresh() clears every set
 * and calls initialize() again. Subclasses supply the legacy conv gain, PA gain and PA HT sets,
 * while this class builds conv gain and conv HT from the group counts and the calibration file
 * root. The platform's legacy flag, read on every call, decides which conv gain set is built,
 * used, checked and printed.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALUnsupportedOperationException;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

import java.io.File;

public abstract class HardwareCalibrationManager implements IHardwareCalibrationManagerExtended
{
	/**
	 * Kinds of generator setting whose ranges checkCalibration compares against the calibration
	 * tables; toString(SettingName, int) turns each kind into its setting key.
	 */
	protected enum SettingName
	{
		GAIN_ANA, PA_HT, CONV_HT
	};

	/**
	 * Maps a setting kind and a zero-based index to a generator setting key. PA_HT makes the index
	 * one-based, so index 0 gives hv_pulse_voltage_pa1. GAIN_ANA ignores the index. CONV_HT adds a
	 * suffix only when conv HT has more than one table, so it reads calibConvHT, which must
	 * already be built by initialize().
	 */
	public String toString(SettingName name, int index)
	{
		switch (name)
		{
			case GAIN_ANA:
				return "daca_offset";
			case PA_HT:
				return "hv_pulse_voltage_pa" + (index + 1);
			case CONV_HT:
				// With a single conv HT table the key has no suffix, so the same key serves every
				// index.
				if (calibConvHT.getCalibrationTableCount() > 1)
				{
					return "hv_pulse_voltage_conv" + (index + 1);
				}
				else
				{
					return "hv_pulse_voltage_conv";
				}
			default:
				throw new HALUnsupportedOperationException();
		}
	}

	/**
	 * Each set stays null until initialize() builds it and returns to null when refresh() runs.
	 * Only one of calibConvGainLegacy and calibConvGain is built, chosen by the legacy flag.
	 */
	private IHardwareCalibrationChannel calibConvGainLegacy;
	private IHardwareCalibrationConv calibConvGain;
	private IHardwareCalibrationChannel calibConvHT;
	private IHardwareCalibrationPA calibPAGain;
	private IHardwareCalibrationChannel calibPAHT;

	/**
	 * Set to true only after every active set initializes. refresh() clears it, but a failing
	 * initialize() leaves it unchanged.
	 */
	private boolean initialized = false;

	/**
	 * Passed to the constructors of the conv HT and conv gain sets that this class builds itself.
	 */
	private final int groupConvHTCount;
	private final int groupConvGainCount;

	private final IPlatformProperties platformProperties;
	private final File calibrationFileRoot;

	/**
	 * Only stores its arguments and builds no calibration set. initialize() must run before any
	 * method that dereferences the sets.
	 */
	public HardwareCalibrationManager (int groupConvHTCount, int groupConvGainCount, File calibrationFileRoot, IPlatformProperties platformProperties)
	{
		super();
		this.groupConvHTCount = groupConvHTCount;
		this.groupConvGainCount = groupConvGainCount;
		this.calibrationFileRoot = calibrationFileRoot;
		this.platformProperties = platformProperties;
	}

	/**
	 * Subclass factories, called by initialize() only when the matching field is null.
	 */
	public abstract IHardwareCalibrationChannel createHardwareCalibrationGainConvLegacy();

	public abstract IHardwareCalibrationPA createHardwareCalibrationGainPA();

	public abstract IHardwareCalibrationChannel createHardwareCalibrationHTPA();

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#checkCalibration(fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable)
	 */
	@Override
	public void checkCalibration(ISettingsGeneratorPortable portable)
	{
		// Gathers every failed check as one line in this builder so that all problems are reported
		// together at the end. Raw table ends must cover the platform range, and the linearized
		// ends must fall inside both the platform range and the generator setting range.
		final StringBuilder builder = new StringBuilder();

		// The conv tables (HT and gain legacy) each cover a pair of channels: table i is reached through its first channel 2 * i
		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); ++i)
		{
			// The table's raw minimum must not exceed the platform minimum. For example, a table
			// starting at 10 with a platform minimum of 5 fails, because 5 < 10.
			if (platformProperties.getConvPulseTensionMin() < calibConvHT.getMinValue(2 * i))
			{
				builder.append("[ERROR] Calibration HT Conv #" + i + " min value (" + calibConvHT.getMinValue(2 * i) + ") must be <= " + platformProperties.getConvPulseTensionMin()
						+ "V\n");
			}
		}

		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); ++i)
		{
			if (platformProperties.getConvPulseTensionMax() > calibConvHT.getMaxValue(2 * i))
			{
				builder.append("[ERROR] Calibration HT Conv #" + i + " max value (" + calibConvHT.getMaxValue(2 * i) + ") must be >= " + platformProperties.getConvPulseTensionMax() + "V\n");
			}
		}

		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); ++i)
		{
			// Linearizing the table's own minimum and maximum must give values inside the platform
			// range.
			final double linearizeValue = calibConvHT.linearizeValue(2 * i, calibConvHT.getMinValue(2 * i));
			if (linearizeValue < platformProperties.getConvPulseTensionMin())
			{
				builder.append("[ERROR] Calibration HT Conv #" + i + " min linearized value (" + linearizeValue + ") must be >= " + platformProperties.getConvPulseTensionMin() + "V\n");
			}
		}

		for (int i = 0; i < calibConvHT.getCalibrationTableCount(); ++i)
		{
			final double linearizeValue = calibConvHT.linearizeValue(2 * i, calibConvHT.getMaxValue(2 * i));
			if (linearizeValue > platformProperties.getConvPulseTensionMax())
			{
				builder.append("[ERROR] Calibration HT Conv #" + i + " max value (" + linearizeValue + ") must be <= " + platformProperties.getConvPulseTensionMax() + "V\n");
			}
		}

		// The setting-range checks run only when the generator defines the conv HT key. The range
		// read with index 0 is applied to every table.
		if (portable.settingExists(toString(SettingName.CONV_HT, 0)))
		{
			double settingMinValue = portable.getSettingMinValue(toString(SettingName.CONV_HT, 0));
			double settingMaxValue = portable.getSettingMaxValue(toString(SettingName.CONV_HT, 0));

			for (int i = 0; i < calibConvHT.getCalibrationTableCount(); ++i)
			{
				final double linearizeValue = calibConvHT.linearizeValue(2 * i, calibConvHT.getMinValue(2 * i));
				if (linearizeValue < settingMinValue)
				{
					builder.append("[ERROR] Calibration HT Conv #" + i + " min linearized value (" + linearizeValue + ") must be >= " + settingMinValue + "V\n");
				}
			}

			for (int i = 0; i < calibConvHT.getCalibrationTableCount(); ++i)
			{
				final double linearizeValue = calibConvHT.linearizeValue(2 * i, calibConvHT.getMaxValue(2 * i));
				if (linearizeValue > settingMaxValue)
				{
					builder.append("[ERROR] Calibration HT Conv #" + i + " max linearized value (" + linearizeValue + ") must be <= " + settingMaxValue + "V\n");
				}
			}
		}

		// Check HT Pulse PA

		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); ++i)
		{
			// PA HT tables are indexed directly by i, unlike the 2 * i used for conv tables, and
			// each one has its own platform limits per group.
			if (platformProperties.getPaPulseTensionMinPerGroup(i) < calibPAHT.getMinValue(i))
			{
				builder.append("[ERROR] Calibration HT PA #" + i + " min value (" + calibPAHT.getMinValue(i) + ") must be <= " + platformProperties.getPaPulseTensionMinPerGroup(i) + "V\n");
			}
		}

		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); ++i)
		{
			if (platformProperties.getPaPulseTensionMaxPerGroup(i) > calibPAHT.getMaxValue(i))
			{
				builder.append("[ERROR] Calibration HT PA #" + i + " max value (" + calibPAHT.getMaxValue(i) + ") must be >= " + platformProperties.getPaPulseTensionMaxPerGroup(i) + "V\n");
			}
		}

		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); ++i)
		{
			final double linearizeValue = calibPAHT.linearizeValue(i, calibPAHT.getMinValue(i));
			if (linearizeValue < platformProperties.getPaPulseTensionMinPerGroup(i))
			{
				// This message names the channel through getChannelName(i) where the others use
				// the bare index.
				builder.append("[ERROR] Calibration HT PA #" + calibPAHT.getChannelName(i) + " min linearized value (" + linearizeValue + ") must be >= "
						+ platformProperties.getPaPulseTensionMinPerGroup(i) + "V\n");
			}
		}

		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); ++i)
		{
			final double linearizeValue = calibPAHT.linearizeValue(i, calibPAHT.getMaxValue(i));
			if (linearizeValue > platformProperties.getPaPulseTensionMaxPerGroup(i))
			{
				builder.append("[ERROR] Calibration HT PA #" + calibPAHT.getChannelName(i) + " max value (" + linearizeValue + ") must be <= "
						+ platformProperties.getPaPulseTensionMaxPerGroup(i) + "V\n");
			}
		}

		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); ++i)
		{
			// Each PA HT table is checked against its own key, hv_pulse_voltage_pa(i + 1). The
			// code does not check first whether that key exists.
			final double settingMinValue = portable.getSettingMinValue(toString(SettingName.PA_HT, i));

			final double linearizeValue = calibPAHT.linearizeValue(i, calibPAHT.getMinValue(i));
			if (linearizeValue < settingMinValue)
			{
				builder.append("[ERROR] Calibration HT PA #" + i + " min linearized value (" + linearizeValue + ") must be >= " + settingMinValue + "V\n");
			}
		}

		for (int i = 0; i < calibPAHT.getCalibrationTableCount(); ++i)
		{
			final double settingMaxValue = portable.getSettingMaxValue(toString(SettingName.PA_HT, i));

			final double linearizeValue = calibPAHT.linearizeValue(i, calibPAHT.getMaxValue(i));
			if (linearizeValue > settingMaxValue)
			{
				builder.append("[ERROR] Calibration HT PA #" + i + " max linearized value (" + linearizeValue + ") must be <= " + settingMaxValue + "V\n");
			}
		}

		// Check Conv Gain calibration table
		if (platformProperties.enableGainConvCalibrationLegacy())
		{
			// In legacy mode the conv gain tables must span at least the fixed range 0 to 40. The
			// non-legacy conv gain set gets no check in this method.
			double gainMin = 0;
			double gainMax = 40;

			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); ++i)
			{
				if (gainMin < calibConvGainLegacy.getMinValue(2 * i))
				{
					builder.append("[ERROR] Calibration Gain Conv #" + i + " min value (" + calibConvGainLegacy.getMinValue(2 * i) + ") must be <= " + gainMin + "V\n");
				}
			}

			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); ++i)
			{
				if (gainMax > calibConvGainLegacy.getMaxValue(2 * i))
				{
					builder.append("[ERROR] Calibration Gain Conv #" + i + " max value (" + calibConvGainLegacy.getMaxValue(2 * i) + ") must be >= " + gainMax + "V\n");
				}
			}

			// The GAIN_ANA key ignores the index, so one setting range applies to every legacy
			// gain table.
			double settingMinValue = portable.getSettingMinValue(toString(SettingName.GAIN_ANA, 0));
			double settingMaxValue = portable.getSettingMaxValue(toString(SettingName.GAIN_ANA, 0));

			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); ++i)
			{
				final double linearizeValue = calibConvGainLegacy.linearizeValue(2 * i, calibConvGainLegacy.getMinValue(2 * i));
				if (linearizeValue < settingMinValue)
				{
					builder.append("[ERROR] Calibration Gain Conv #" + i + " min linearized value (" + linearizeValue + ") must be >= " + settingMinValue + "V\n");
				}
			}

			for (int i = 0; i < calibConvGainLegacy.getCalibrationTableCount(); ++i)
			{
				final double linearizeValue = calibConvGainLegacy.linearizeValue(2 * i, calibConvGainLegacy.getMaxValue(2 * i));
				if (linearizeValue > settingMaxValue)
				{
					builder.append("[ERROR] Calibration Gain Conv #" + i + " max linearized value (" + linearizeValue + ") must be <= " + settingMaxValue + "V\n");
				}
			}
		}

		final String message = builder.toString();

		// An empty message means every check passed. Otherwise the full list is logged and then
		// thrown as a HALInternalException.
		if (!message.isEmpty())
		{
			LogSettings.printLn("\n" + message);
			throw new HALInternalException(message);
		}
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#initialize()
	 */
	@Override
	public boolean initialize()
	{
		// The creation phase builds only null fields, so calling initialize() again reuses the
		// existing objects and just re-initializes them.
		if (platformProperties.enableGainConvCalibrationLegacy())
		{
			if (calibConvGainLegacy == null)
			{
				calibConvGainLegacy = createHardwareCalibrationGainConvLegacy();
			}
		}
		else
		{
			if (calibConvGain == null)
			{
				calibConvGain = new HardwareCalibrationGainConv(groupConvGainCount, calibrationFileRoot);
			}
		}

		if (calibConvHT == null)
		{
			calibConvHT = new HardwareCalibrationHTConv(groupConvHTCount, calibrationFileRoot);
		}

		if (calibPAGain == null)
		{
			this.calibPAGain = createHardwareCalibrationGainPA();
		}

		if (calibPAHT == null)
		{
			this.calibPAHT = createHardwareCalibrationHTPA();
		}

		// The initialization phase runs in the order conv gain, conv HT, PA gain, PA HT. The first
		// set that returns false makes this method return false without touching the flag.
		if (platformProperties.enableGainConvCalibrationLegacy())
		{
			if (!calibConvGainLegacy.initialize())
			{
				return false;
			}
		}
		else
		{
			if (!calibConvGain.initialize())
			{
				return false;
			}
		}

		if (!calibConvHT.initialize())
		{
			return false;
		}

		if (!calibPAGain.initialize())
		{
			return false;
		}

		if (!calibPAHT.initialize())
		{
			return false;
		}

		initialized = true;
		return true;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#refresh()
	 */
	@Override
	public boolean refresh()
	{
		// Dropping every set forces the factories and constructors to run again, so the
		// calibration data is rebuilt from scratch. The flag stays false until all sets
		// initialize.
		initialized = false;
		calibConvGainLegacy = null;
		calibConvGain = null;
		calibConvHT = null;
		calibPAGain = null;
		calibPAHT = null;

		return initialize();
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#hasBeenInitialized()
	 */
	@Override
	public boolean hasBeenInitialized()
	{
		return initialized;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#linearizeConvAnalogicGain(int, double)
	 */
	@Override
	public double linearizeConvAnalogicGain(int groupId, double v)
	{
		// In legacy mode the value goes through the legacy table and is logged. Otherwise the
		// value is returned unchanged.
		if (platformProperties.enableGainConvCalibrationLegacy())
		{
			final double ret = calibConvGainLegacy.linearizeValue(groupId, v);
			LogSettings.printLn("Conv ga=" + v + " lin=" + ret);
			return ret;
		}
		else
		{
			return v;
		}
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#linearizeConvHT(int, double)
	 */
	@Override
	public double linearizeConvHT(int groupId, double v)
	{
		// groupId is passed straight through as the table index, whereas checkCalibration reaches
		// conv table i through index 2 * i. Every call is logged.
		final double ret = calibConvHT.linearizeValue(groupId, v);
		LogSettings.printLn("Conv ht=" + v + " lin=" + ret);
		return ret;
	}

	/*
	 * (non-Javadoc)
	 * @see fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManager#linearizePaHT(int, double)
	 */
	@Override
	public double linearizePaHT(int groupId, double v)
	{
		final double ret = calibPAHT.linearizeValue(groupId, v);
		LogSettings.printLn("PA ht" + calibPAHT.getChannelName(groupId) + " =" + v + " lin=" + ret);
		return ret;
	}

	@Override
	public void configureLinearizationSettings(IChunkCalibrationPASetter paSetter)
	{
		// Hands the PA gain calibration to the setter. calibPAGain must already be built.
		this.calibPAGain.configureLinearizationSettings(paSetter);
	}

	@Override
	public void configureLinearizationSettings(IChunkCalibrationConvSetter convSetter)
	{
		// Does nothing in legacy mode, where calibConvGain is never built.
		if (!platformProperties.enableGainConvCalibrationLegacy())
		{
			this.calibConvGain.configureLinearizationSettings(convSetter);
		}
	}

	@Override
	public String toString()
	{
		// Prints a banner and then the conv gain, conv HT, PA gain and PA HT sets in order. Every
		// set is dereferenced, so initialize() must have run.
		final StringBuilder builder = new StringBuilder();

		builder.append("-------------------------------------------------------------\n");
		builder.append("|             Hardware calibration tables                   |\n");
		builder.append("-------------------------------------------------------------\n");

		// -----------------------------------------------------------------
		// Gain CONV Legacy
		// -----------------------------------------------------------------

		builder.append("Calibration conv gain legacy (db2db):");
		builder.append(platformProperties.enableGainConvCalibrationLegacy() ? "[ENABLE]\n" : "[DISABLED]\n");
		if (platformProperties.enableGainConvCalibrationLegacy())
		{
			builder.append(this.calibConvGainLegacy.toString());
			builder.append("\n");
		}
		else
		{
			builder.append(this.calibConvGain.toString());
			builder.append("\n");
		}
		builder.append(this.calibConvHT.toString());
		builder.append("\n");
		builder.append(this.calibPAGain.toString());
		builder.append("\n");
		builder.append(this.calibPAHT.toString());
		builder.append("\n");

		builder.append("-------------------------------------------------------------\n");
		builder.append("-------------------------------------------------------------\n");

		return builder.toString();
	}

	@Override
	public int getGroupConvGainCount()
	{
		return groupConvGainCount;
	}

	@Override
	public int getGroupPAGainCount()
	{
		// The PA gain group count is fixed at 1 and does not depend on the constructor arguments.
		return 1;
	}

	@Override
	public boolean useCalibConvGainLegacy()
	{
		// Reads the platform flag on each call, so the answer matches whichever conv gain set
		// initialize() chose.
		return platformProperties.enableGainConvCalibrationLegacy();
	}

	@Override
	public IHardwareCalibrationConv getCalibConvGain()
	{
		// The getters return the current fields, which are null before initialize(), after a
		// refresh() that fails midway, or for the conv gain form the legacy flag does not select.
		return this.calibConvGain;
	}

	@Override
	public IHardwareCalibrationChannel getCalibConvGainLegacy()
	{
		return this.calibConvGainLegacy;
	}

	@Override
	public IHardwareCalibrationChannel getCalibConvHT()
	{
		return this.calibConvHT;
	}

	@Override
	public IHardwareCalibrationPA getCalibPAGain()
	{
		return this.calibPAGain;
	}

	@Override
	public IHardwareCalibrationChannel getCalibPAHT()
	{
		return this.calibPAHT;
	}

}

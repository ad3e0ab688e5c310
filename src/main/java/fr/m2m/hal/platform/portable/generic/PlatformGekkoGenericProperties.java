/*
 * Holds the hardware limits and thresholds of a portable acquisition platform, filled in two
 * steps. The constructor reads the platform revision, the temperature cut sensor revision and the
 * calibration state from HwIdentification, and builds touch screen, CPU and OS descriptors that
 * skip those hardware reads in emulation. load then reads a properties file into the numeric
 * limits and loads the flash descriptor. It checks the multiplexer's PA channel counts against the
 * file limits and collects per-battery temperature levels from prefixed keys. Getters backed by
 * file values return 0 or false until load has run. Subclasses supply only
 * convertTemperatureCutSensorRevision.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.capture.properties.PropertiesHelper;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.ICPUProperties;
import fr.m2m.hal.platform.IFirmwareAvailableInfo;
import fr.m2m.hal.platform.IGPUProperties;
import fr.m2m.hal.platform.IOSProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.ITouchScreenProperties;
import fr.m2m.hal.platform.portable.generic.controller.FlashDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public abstract class PlatformGekkoGenericProperties implements IPlatformProperties {

	/* Property names */
	public enum PropertyNames {
		CountOfCoderMax, CountOfPAChannelMax, CountOfPAChannelReceptionMax, CountOfPAChannelEmissionMax, CountOfConvChannelMax, CountOfConvChannelEmissionMax, CountOfConvChannelReceptionMax,
		CountOfCustomChannelTofdMax, StorageSpeedMax, StorageReservedFreeSpaceSize, PhysicalMemoryReservedFreeSpaceSize, PagingFileReservedFreeSpaceSize, FifoFrameUnprocessedSizeMax, FifoFrameProcessedSizeMax, FifoFameToWriteSizeMax,
		FrameSimulataneousUpdatedCountMax, MonoFIRFreqMin, MonoFIRFreqMax, PaFIRFreqMin, PaFIRFreqMax, ApodizationEnabled, ApodizationCoafA4, ApodizationCoafA3, ApodizationCoafA2, ApodizationCoafA1, ApodizationCoafA0, PrfMin, PrfMax,
		PaPulseTensionMin, PaPulseTensionMax, ConvPulseTensionMin, ConvPulseTensionMax, BatteryFullLevel, BatteryWarningLevel, BatteryCriticalLevel, BatteryShutdownLevel, SystemTemperatureWarningLevel_CutSensorRevA,
		SystemTemperatureShutdownLevel_CutSensorRevA, SystemTemperatureWarningLevel_CutSensorRevB, SystemTemperatureShutdownLevel_CutSensorRevB, EnableGainConvCalibrationLegacy, GainAnaEltMax, GainAnaEltMaxForCalibration;
	}

	/* for system */
	private final boolean useEmulation;
	private final ITouchScreenProperties touchScreenProperties;
	private final ICPUProperties cpuProperties;
	private final IOSProperties osProperties;

	/**
	 * Created empty in the constructor and filled only by load; callers see it through
	 * getFirmwareAvailableInfo as IFirmwareAvailableInfo.
	 */
	private final FlashDescriptor flashDescriptor;

	/* from properties file */
	private int countOfCoderMax;
	private int countOfPAChannelMax;
	private int countOfPAChannelReceptionMax;
	private int countOfPAChannelEmissionMax;
	private int countOfConvChannelMax;
	private int countOfConvChannelEmissionMax;
	private int countOfConvChannelReceptionMax;
	private int countOfCustomChannelTofdMax;
	private double storageSpeedMax;
	private double storageReservedFreeSpaceSize;
	private double physicalMemoryReservedFreeSpaceSize;
	private double pagingFileReservedFreeSpaceSize;
	private double fifoFrameUnprocessedSizeMax;
	private double fifoFrameProcessedSizeMax;
	private double fifoFameToWriteSizeMax;
	private int frameSimulataneousUpdatedCountMax;
	private double monoFIRFreqMin;
	private double monoFIRFreqMax;
	private double paFIRFreqMin;
	private double paFIRFreqMax;
	private boolean apodizationEnabled;
	private double apodizationCoafA4;
	private double apodizationCoafA3;
	private double apodizationCoafA2;
	private double apodizationCoafA1;
	private double apodizationCoafA0;
	/**
	 * These three are set once in the constructor from HwIdentification; calibrationDate stays
	 * null when the board is not calibrated, and isCalibrated relies on that null.
	 */
	private final Revision platformRevision;
	private final Revision temperatureCutSensorRevision;
	private final Date calibrationDate;
	private double prfMin;
	private double prfMax;
	private double paPulseTensionMin;
	private double paPulseTensionMax;
	private double convPulseTensionMin;
	private double convPulseTensionMax;
	/**
	 * Supplies the PA emission and reception counts that the getters report; the file counts of
	 * the same name only act as upper bounds checked in load.
	 */
	private final EnumMuxUS enumMuxUS;
	private int batteryFullLevel;
	private int batteryWarningLevel;
	private int batteryCriticalLevel;
	private int batteryShutdownLevel;
	private double systemTemperatureWarningLevel_cutSensorRevA;
	private double systemTemperatureShutdownLevel_cutSensorRevA;
	private double systemTemperatureWarningLevel_cutSensorRevB;
	private double systemTemperatureShutdownLevel_cutSensorRevB;
	/**
	 * Keyed by the upper-cased text after the prefix in each matching file key; filled only by
	 * load and never cleared, so a second load overwrites matching keys and keeps the others.
	 */
	private final Map<String, Double> batteryTemperatureShutdownLevelMap = new HashMap<>();
	private final Map<String, Double> batteryTemperatureWarningLevelMap = new HashMap<>();
	private boolean enableGainConvCalibrationLegacy;
	private double gainAnaEltMax;
	private double gainAnaEltMaxForCalibration;

	/**
	 * Matched with a case-sensitive startsWith on the raw file key names.
	 */
	private static String battTempShutdownLevelPrefix = "BatteryTemperatureShutdownLevel_";
	private static String battTempWarningLevelPrefix = "BatteryTemperatureWarningLevel_";
	/**
	 * Stays null until the first getGPUProperties call creates it.
	 */
	private IGPUProperties gpuProperties;

	public PlatformGekkoGenericProperties(boolean useEmulation, EnumMuxUS enumMuxUS) {
		this.useEmulation = useEmulation;
		this.enumMuxUS = enumMuxUS;
		flashDescriptor = new FlashDescriptor();

		touchScreenProperties = createTouchScreenProperties(useEmulation);
		cpuProperties = createCPUProperties(useEmulation);
		osProperties = createOSProperties(useEmulation);

		// The hardware index n selects the nth Revision constant, so index 1 gives the second
		// constant; an index equal to or above the number of constants stops construction with
		// HALInternalException.
		int revision = HwIdentification.get().getPlatformRevision();
		if (revision < IPlatformProperties.Revision.values().length) {
			platformRevision = IPlatformProperties.Revision.values()[revision];
		} else {
			throw new HALInternalException("Invalid platform revision");
		}

		revision = HwIdentification.get().getTemperatureCutSensorRevision();
		if (revision < IPlatformProperties.Revision.values().length) {
			temperatureCutSensorRevision = IPlatformProperties.Revision.values()[revision];
		} else {
			throw new HALInternalException("Invalid temperatureCutSensor revision");
		}

		// isCalibrated is asked first so the date is read only for a calibrated board.
		calibrationDate = HwIdentification.get().isCalibrated() ? HwIdentification.get().getCalibrationDate() : null;
	}

	public boolean useEmulation() {
		return useEmulation;
	}

	/**
	 * @param fileName properties file
	 * @param flashDescriptorService
	 * @throws HALInternalException If properties file is not correct
	 */
	public void load(File fileName, FlashDescriptor.IFlashDescriptorService flashDescriptorService, boolean hasFrequencyRegulation) {
		// The whole file is read before any field is set; an IOException becomes a
		// HALInternalException naming the absolute path, without the original exception attached.
		PropertiesHelper properties = new PropertiesHelper();
		try {
			properties.load(fileName);
		} catch (IOException e) {
			throw new HALInternalException("Fail to load generic properties file \"" + fileName.getAbsolutePath() + "\" !");
		}
		/* MUX */
		countOfCoderMax = properties.getInt(PropertyNames.CountOfCoderMax);

		/* MUX PA */
		countOfPAChannelMax = properties.getInt(PropertyNames.CountOfPAChannelMax);
		countOfPAChannelReceptionMax = properties.getInt(PropertyNames.CountOfPAChannelReceptionMax);
		countOfPAChannelEmissionMax = properties.getInt(PropertyNames.CountOfPAChannelEmissionMax);

		/* MUX CONV */
		countOfConvChannelMax = properties.getInt(PropertyNames.CountOfConvChannelMax);
		countOfConvChannelEmissionMax = properties.getInt(PropertyNames.CountOfConvChannelEmissionMax);
		countOfConvChannelReceptionMax = properties.getInt(PropertyNames.CountOfConvChannelReceptionMax);

		/* MUX CUSTOM Channel TOFD */
		countOfCustomChannelTofdMax = properties.getInt(PropertyNames.CountOfCustomChannelTofdMax);

		// Fields are assigned one at a time with no rollback, so if a later step throws, the
		// fields already assigned keep their new values.
		storageSpeedMax = properties.getDouble(PropertyNames.StorageSpeedMax);
		storageReservedFreeSpaceSize = properties.getDouble(PropertyNames.StorageReservedFreeSpaceSize);
		physicalMemoryReservedFreeSpaceSize = properties.getDouble(PropertyNames.PhysicalMemoryReservedFreeSpaceSize);
		pagingFileReservedFreeSpaceSize = properties.getDouble(PropertyNames.PagingFileReservedFreeSpaceSize);
		fifoFrameUnprocessedSizeMax = properties.getDouble(PropertyNames.FifoFrameUnprocessedSizeMax);
		fifoFrameProcessedSizeMax = properties.getDouble(PropertyNames.FifoFrameProcessedSizeMax);
		fifoFameToWriteSizeMax = properties.getDouble(PropertyNames.FifoFameToWriteSizeMax);
		frameSimulataneousUpdatedCountMax = properties.getInt(PropertyNames.FrameSimulataneousUpdatedCountMax);
		monoFIRFreqMin = properties.getDouble(PropertyNames.MonoFIRFreqMin);
		monoFIRFreqMax = properties.getDouble(PropertyNames.MonoFIRFreqMax);
		paFIRFreqMin = properties.getDouble(PropertyNames.PaFIRFreqMin);
		paFIRFreqMax = properties.getDouble(PropertyNames.PaFIRFreqMax);
		apodizationEnabled = properties.getBool(PropertyNames.ApodizationEnabled);
		apodizationCoafA0 = properties.getDouble(PropertyNames.ApodizationCoafA0);
		apodizationCoafA1 = properties.getDouble(PropertyNames.ApodizationCoafA1);
		apodizationCoafA2 = properties.getDouble(PropertyNames.ApodizationCoafA2);
		apodizationCoafA3 = properties.getDouble(PropertyNames.ApodizationCoafA3);
		apodizationCoafA4 = properties.getDouble(PropertyNames.ApodizationCoafA4);
		prfMin = properties.getDouble(PropertyNames.PrfMin);
		prfMax = properties.getDouble(PropertyNames.PrfMax);
		paPulseTensionMin = properties.getDouble(PropertyNames.PaPulseTensionMin);
		paPulseTensionMax = properties.getDouble(PropertyNames.PaPulseTensionMax);
		convPulseTensionMin = properties.getDouble(PropertyNames.ConvPulseTensionMin);
		convPulseTensionMax = properties.getDouble(PropertyNames.ConvPulseTensionMax);
		gainAnaEltMax = properties.getDouble(PropertyNames.GainAnaEltMax);
		gainAnaEltMaxForCalibration = properties.getDouble(PropertyNames.GainAnaEltMaxForCalibration);

		// Loaded before the coherence checks, so a failed check still leaves the descriptor
		// loaded.
		flashDescriptor.load(flashDescriptorService, hasFrequencyRegulation);

		/* Coherence */
		if (enumMuxUS.getCountOfPAChannelEmissionMax() > countOfPAChannelEmissionMax) {
			throw new HALInternalException("Incoherent count of PA channel emission");
		}
		if (enumMuxUS.getCountOfPAChannelReceptionMax() > countOfPAChannelReceptionMax) {
			throw new HALInternalException("Incoherent count of PA channel reception");
		}

		/* Battery */
		batteryFullLevel = properties.getInt(PropertyNames.BatteryFullLevel);
		batteryWarningLevel = properties.getInt(PropertyNames.BatteryWarningLevel);
		batteryCriticalLevel = properties.getInt(PropertyNames.BatteryCriticalLevel);
		batteryShutdownLevel = properties.getInt(PropertyNames.BatteryShutdownLevel);

		/* system temperature */
		systemTemperatureWarningLevel_cutSensorRevA = properties.getDouble(PropertyNames.SystemTemperatureWarningLevel_CutSensorRevA);
		systemTemperatureShutdownLevel_cutSensorRevA = properties.getDouble(PropertyNames.SystemTemperatureShutdownLevel_CutSensorRevA);
		systemTemperatureWarningLevel_cutSensorRevB = properties.getDouble(PropertyNames.SystemTemperatureWarningLevel_CutSensorRevB);
		systemTemperatureShutdownLevel_cutSensorRevB = properties.getDouble(PropertyNames.SystemTemperatureShutdownLevel_CutSensorRevB);

		/*Battery temperature */
		for (Enumeration e = properties.propertyNames(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			if (name.startsWith(battTempWarningLevelPrefix)) {
				batteryTemperatureWarningLevelMap.put(removePrefix(name, battTempWarningLevelPrefix).toUpperCase(), Double.valueOf(properties.getProperty(name)));
			}
			if (name.startsWith(battTempShutdownLevelPrefix)) {
				batteryTemperatureShutdownLevelMap.put(removePrefix(name, battTempShutdownLevelPrefix).toUpperCase(), Double.valueOf(properties.getProperty(name)));
			}
		}

		// Read last, so it is also left unchanged when an earlier step throws.
		enableGainConvCalibrationLegacy = properties.getBool(PropertyNames.EnableGainConvCalibrationLegacy);
	}

	/**
	 * In emulation the revision is -1, so hasTouchScreen and hasTestMode are both false. On
	 * hardware, revisions 0 and 1 have a test mode and any non-negative revision counts as a touch
	 * screen. The linearization and calibration modes depend only on the emulation flag.
	 */
	private ITouchScreenProperties createTouchScreenProperties(boolean useEmulation) {
		return new ITouchScreenProperties() {

			// Evaluated once when the anonymous object is built, not on each call.
			public final int touchScreenRevision = useEmulation ? -1 : HwIdentification.get().getTouchScreenRevision();

			@Override
			public boolean hasTestMode() {
				switch (touchScreenRevision) {
					case 1:
					case 0:
						return true;
					default:
						return false;
				}
			}

			@Override
			public boolean hasLinearizationMode() {
				return !useEmulation;
			}

			@Override
			public boolean hasCalibrationMode() {
				return !useEmulation;
			}

			@Override
			public boolean hasTouchScreen() {
				return touchScreenRevision >= 0;
			}
		};
	}

	/**
	 * Maps the raw CPU revision: -1 (emulation) and 2 give B, 0 and 1 give A, and every other
	 * value, such as 3 or -2, gives C.
	 */
	private ICPUProperties createCPUProperties(boolean useEmulation) {
		return new ICPUProperties() {

			public final int cpuRevision = useEmulation ? -1 : HwIdentification.get().getCPURevision();

			@Override
			public Revision getRevision() {
				switch (cpuRevision) {
					case -1: /* useEmulation */
					case 2:
						return Revision.B;
					case 0:
					case 1:
						return Revision.A;
					default:
						return Revision.C;
				}
			}
		};
	}

	/**
	 * Only raw OS revision 0 gives A; every other value, including the emulation value -1, gives
	 * B.
	 */
	private IOSProperties createOSProperties(boolean useEmulation) {
		return new IOSProperties() {

			public final int osRevision = useEmulation ? -1 : HwIdentification.get().getOSRevision();

			@Override
			public Revision getRevision() {
				switch (osRevision) {
					case 0:
						return Revision.A;
					default:
						return Revision.B;
				}
			}

			@Override
			public boolean hasWindowsAccessSession() {
				// In emulation getRevision reports B, but the first clause still makes the result
				// false, so the result is true only on real hardware whose OS revision is not A.
				return !useEmulation && getRevision() != Revision.A;
			}

			@Override
			public boolean isRealSystem() {
				return !useEmulation;
			}
		};
	}

	public ITouchScreenProperties getTouchScreenProperties() {
		return touchScreenProperties;
	}

	public ICPUProperties getCPUProperties() {
		return cpuProperties;
	}

	public IOSProperties getOSProperties() {
		return osProperties;
	}

	@Override
	public int getCountOfCoderMax() {
		return countOfCoderMax;
	}

	/* MUX */

	@Override
	public int getCountOfPAChannelMax() {
		return countOfPAChannelMax;
	}

	/**
	 * Reports the multiplexer's count rather than the file field; load only uses the file field to
	 * bound this value.
	 */
	@Override
	public int getCountOfPAChannelEmissionMax() {
		return enumMuxUS.getCountOfPAChannelEmissionMax();
	}

	@Override
	public int getCountOfPAChannelReceptionMax() {
		return enumMuxUS.getCountOfPAChannelReceptionMax();
	}

	/**
	 * Unlike getCountOfPAChannelReceptionMax, this returns the file maximum and not the
	 * multiplexer's count.
	 */
	@Override
	public int getCountOfMUXPAChannelReceptionMax() {
		return countOfPAChannelReceptionMax;
	}

	public int getCountOfConvChannelMax() {
		return countOfConvChannelMax;
	}

	public int getCountOfConvChannelEmissionMax() {
		return countOfConvChannelEmissionMax;
	}

	public int getCountOfConvChannelReceptionMax() {
		return countOfConvChannelReceptionMax;
	}

	@Override
	public double getStorageSpeedMax() {
		return storageSpeedMax;
	}

	/**
	 * Returns the StorageReservedFreeSpaceSize value read from the file.
	 */
	public double getStorageReservedSize() {
		return storageReservedFreeSpaceSize;
	}

	@Override
	public double getPhysicalMemoryReservedFreeSpaceSize() {
		return physicalMemoryReservedFreeSpaceSize;
	}

	@Override
	public double getPagingFileReservedFreeSpaceSize() {
		return pagingFileReservedFreeSpaceSize;
	}

	@Override
	public double getFifoFrameUnprocessedSizeMax() {
		return fifoFrameUnprocessedSizeMax;
	}

	@Override
	public double getFifoFrameProcessedSizeMax() {
		return fifoFrameProcessedSizeMax;
	}

	@Override
	public double getFifoFameToWriteSizeMax() {
		return fifoFameToWriteSizeMax;
	}

	public int getFrameSimulataneousUpdatedCountMax() {
		return frameSimulataneousUpdatedCountMax;
	}

	@Override
	public double getMonoFIRFreqMin() {
		return monoFIRFreqMin;
	}

	@Override
	public double getMonoFIRFreqMax() {
		return monoFIRFreqMax;
	}

	@Override
	public double getPaFIRFreqMin() {
		return paFIRFreqMin;
	}

	@Override
	public double getPaFIRFreqMax() {
		return paFIRFreqMax;
	}

	@Override
	public boolean getFIRApodizationEnabled() {
		return apodizationEnabled;
	}

	@Override
	public double getFIRApodizationCoefA0() {
		return apodizationCoafA0;
	}

	@Override
	public double getFIRApodizationCoefA1() {
		return apodizationCoafA1;
	}

	@Override
	public double getFIRApodizationCoefA2() {
		return apodizationCoafA2;
	}

	@Override
	public double getFIRApodizationCoefA3() {
		return apodizationCoafA3;
	}

	@Override
	public double getFIRApodizationCoefA4() {
		return apodizationCoafA4;
	}

	/**
	 * Holds firmware information only after load has called flashDescriptor.load.
	 */
	public IFirmwareAvailableInfo getFirmwareAvailableInfo() {
		return flashDescriptor;
	}

	public Revision getRevision() {
		return platformRevision;
	}

	public boolean isCalibrated() {
		return calibrationDate != null;
	}

	public Date getCalibrationDate() {
		return calibrationDate;
	}

	@Override
	public double getPrfMin() {
		return prfMin;
	}

	public double getPrfMax() {
		return prfMax;
	}

	public double getPaPulseTensionMin() {
		return paPulseTensionMin;
	}

	public double getPaPulseTensionMax() {
		return paPulseTensionMax;
	}

	/**
	 * Fixed at two groups; the per-group getters below split the file totals evenly between them.
	 */
	@Override
	public int getPaPulseTensionGroupCount() {
		return 2;
	}

	/**
	 * Ignores groupIdx and returns half the total for every group; for example, a file minimum of
	 * 40 gives 20 per group.
	 */
	@Override
	public double getPaPulseTensionMinPerGroup(int groupIdx) {
		return paPulseTensionMin / 2.0;
	}

	/**
	 * Same even split as the minimum; for example, a file maximum of 200 gives 100 for any
	 * groupIdx.
	 */
	@Override
	public double getPaPulseTensionMaxPerGroup(int groupIdx) {
		return paPulseTensionMax / 2.0;
	}

	@Override
	public double getConvPulseTensionMin() {
		return convPulseTensionMin;
	}

	@Override
	public double getConvPulseTensionMax() {
		return convPulseTensionMax;
	}

	public int getBatteryFullLevel() {
		return batteryFullLevel;
	}

	public int getBatteryWarningLevel() {
		return batteryWarningLevel;
	}

	public int getBatteryCriticalLevel() {
		return batteryCriticalLevel;
	}

	public int getBatteryShutdownLevel() {
		return batteryShutdownLevel;
	}

	/**
	 * A cut sensor of revision A uses the RevA value, and every other revision uses the RevB
	 * value.
	 */
	public double getSystemTemperatureWarningLevel() {
		return (getTemperatureCutSensorRevision() == Revision.A) ? systemTemperatureWarningLevel_cutSensorRevA : systemTemperatureWarningLevel_cutSensorRevB;

	}

	/**
	 * Same revision rule as the warning level: A picks RevA, anything else picks RevB.
	 */
	public double getSystemTemperatureShutdownLevel() {
		return (getTemperatureCutSensorRevision() == Revision.A) ? systemTemperatureShutdownLevel_cutSensorRevA : systemTemperatureShutdownLevel_cutSensorRevB;
	}

	public Revision getTemperatureCutSensorRevision() {
		return temperatureCutSensorRevision;
	}

	/**
	 * Upper-cases the reference and looks for the first map key it contains; for example,
	 * "x-AB12-1" matches the key "AB12". With no match, the key is null, HashMap.get returns null,
	 * and the highest configured warning level is used after a message on stderr. An empty map
	 * makes Collections.max throw NoSuchElementException, and a null batteryRef throws
	 * NullPointerException.
	 */
	public double getBatteryTemperatureWarningLevel(String batteryRef) {
		Double value = batteryTemperatureWarningLevelMap.get(getFirstMatchKey(batteryTemperatureWarningLevelMap, batteryRef.toUpperCase()));
		if (value == null) {
			System.err.println("No temperature warning level for battery ref : " + batteryRef);
			value = Collections.max(batteryTemperatureWarningLevelMap.values());
		}
		return value;
	}

	public int getCountOfCustomChannelTofdMax() {
		return countOfCustomChannelTofdMax;
	}

	/**
	 * The only abstract member, so each concrete platform must define how a raw cut sensor
	 * revision number becomes a double.
	 */
	public abstract double convertTemperatureCutSensorRevision(int temperatureCutSensorRev);

	/**
	 * Same lookup and fallback as the warning level, but on the shutdown map; with no matching
	 * key, the highest configured shutdown level is returned.
	 */
	public double getBatteryTemperatureShutdownLevel(String batteryRef) {
		Double value = batteryTemperatureShutdownLevelMap.get(getFirstMatchKey(batteryTemperatureShutdownLevelMap, batteryRef.toUpperCase()));
		if (value == null) {
			System.err.println("No temperature shutdown level for battery ref : " + batteryRef);
			value = Collections.max(batteryTemperatureShutdownLevelMap.values());
		}
		return value;
	}

	/* Returns the first key of the map contained in the battery reference, or null */
	private String getFirstMatchKey(Map<String, Double> map, String batteryRef) {
		// The match is by substring in HashMap iteration order, so when keys such as "AB" and
		// "AB12" both occur in the reference, which one is returned is not fixed by the order of
		// the file.
		for (String s : map.keySet()) {
			if (batteryRef.contains(s)) {
				return s;
			}
		}
		return null;
	}

	private static String removePrefix(String name, String prefix) {
		// Cuts by the prefix length only, without checking the text, so the caller must have
		// confirmed the prefix with startsWith first, as load does.
		return (name == null || prefix == null) ? name : name.substring(prefix.length());
	}

	public IGPUProperties getGPUProperties() {
		// Built on the first call and reused afterwards; it always reports that no compatible GPU
		// is present.
		if (gpuProperties == null) {
			gpuProperties = new IGPUProperties() {
				@Override
				public boolean hasGPUCompatible() {
					return false;
				}
			};
		}
		return gpuProperties;
	}

	@Override
	public boolean enableGainConvCalibrationLegacy() {
		return enableGainConvCalibrationLegacy;
	}

	@Override
	public double getGainAnaEltMax() {
		return gainAnaEltMax;
	}

	@Override
	public double getGainAnaEltMaxForCalibration() {
		return gainAnaEltMaxForCalibration;
	}
}

/*
 * Reports and edits the calibration state of two kinds of gain tables, UT_GAIN and PA_GAIN, by
 * dispatching on the Type argument to the conventional-gain or PA-gain objects reached through the
 * injected extended manager. The overall "calibrated" flag and calibration date are read from and
 * written to HwIdentification.get(). The flag is cached after the first read, and both date
 * setters drop the cache so the next query reads again. Any type other than the two handled ones
 * throws UnsupportedOperationException, except in canBeCalibrated, which answers false.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.calibration.CalibrationData;
import fr.m2m.hal.calibration.CalibrationDataType;
import fr.m2m.hal.calibration.ICalibrationData;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.identification.HwIdentification;

import java.util.Date;

public class CalibrationManager implements ICalibrationManager {

	private final IHardwareCalibrationManagerExtended calibrationManagerExtended;

	/**
	 * Cached result of HwIdentification.isCalibrated(); null means "not read yet", so the boxed
	 * Boolean is needed to tell that apart from false.
	 */
	private Boolean calibrated = null;

	public CalibrationManager(final IHardwareCalibrationManagerExtended calibrationManagerExtended) {
		this.calibrationManagerExtended = calibrationManagerExtended;
	}

	@Override
	public boolean isCalibrated() {
		// The hardware is queried and the result logged only on the first call after construction
		// or after a date change.
		if (this.calibrated == null) {
			this.calibrated = HwIdentification.get().isCalibrated();
			if (this.calibrated) {
				// Logging a calibrated system calls getCalibrationDate, which makes a second read
				// from HwIdentification.
				LogSettings.printLn("[HALPP] System is calibrated <" + getCalibrationDate() + ">");
			} else {
				LogSettings.printLn("[HALPP] System is not calibrated !");
			}
		}
		return this.calibrated;
	}

	public Date getCalibrationDate() {
		return HwIdentification.get().getCalibrationDate();
	}

	public boolean resetCalibrationDate() {
		// Drops the cached flag so the next isCalibrated call reads the state written below.
		this.calibrated = null;
		// Writes a fixed date constant rather than removing the date, and returns whatever
		// setCalibrationDate reports.
		return HwIdentification.get().setCalibrationDate(new Date(946681200000L));
	}

	public boolean setCalibrationDate() {
		// Same cache reset as in resetCalibrationDate; here the stored date is the current time.
		this.calibrated = null;
		return HwIdentification.get().setCalibrationDate(new Date());
	}

	public boolean hasCalibration(final Type type, final int groupIdx) {
		boolean res;
		switch (type) {
			case UT_GAIN:
				// For UT_GAIN, the extended manager decides whether the legacy or the newer
				// conventional-gain table answers.
				if (this.calibrationManagerExtended.useCalibConvGainLegacy()) {
					res = this.calibrationManagerExtended.getCalibConvGainLegacy().hasCalibration(groupIdx);
				} else {
					res = this.calibrationManagerExtended.getCalibConvGain().hasCalibration(groupIdx);
				}
				break;
			case PA_GAIN:
				res = this.calibrationManagerExtended.getCalibPAGain().hasCalibration(groupIdx);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return res;
	}

	public boolean canBeCalibrated(final Type type) {
		boolean res = false;
		switch (type) {
			case UT_GAIN:
				res = this.calibrationManagerExtended.getGroupConvGainCount() > 0;
				break;
			case PA_GAIN:
				res = this.calibrationManagerExtended.getGroupPAGainCount() > 0;
				break;
			// Unknown types answer false instead of throwing, unlike every other dispatch method
			// here.
			default:
				break;
		}
		return res;
	}

	public boolean resetCalibration(final Type type, final int groupIdx) {
		boolean res;
		switch (type) {
			case UT_GAIN:
				// UT_GAIN always goes to the legacy conventional-gain table here, whatever
				// useCalibConvGainLegacy returns.
				res = this.calibrationManagerExtended.getCalibConvGainLegacy().resetCalibrationTable(groupIdx);
				break;
			case PA_GAIN:
				res = this.calibrationManagerExtended.getCalibPAGain().resetCalibrationTable(groupIdx);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return res;
	}

	public int getCalibrationTableCount(final Type type) {
		int res;
		switch (type) {
			case UT_GAIN:
				res = this.calibrationManagerExtended.getGroupConvGainCount();
				break;
			case PA_GAIN:
				res = this.calibrationManagerExtended.getGroupPAGainCount();
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return res;
	}

	public ICalibrationData getCalibrationTable(final Type type, final int groupIdx) {
		final ICalibrationData res;
		switch (type) {
			case UT_GAIN:
				// The numeric arguments are fixed per type. The flag comes from hasCalibration and
				// the data from the group's current table, so together they describe what the
				// board holds now.
				res = new CalibrationData(hasCalibration(type, groupIdx), null, CalibrationDataType.dB2dB, 0d, 40d, 1d,
						0d, 400d, 1d, this.calibrationManagerExtended.getCalibConvGainLegacy().getCalibrationTableData(groupIdx));
				break;
			case PA_GAIN:
				res = new CalibrationData(hasCalibration(type, groupIdx), null, CalibrationDataType.dB2lin, 0d, 40d, .1d, 509d,
						0d, 1d, this.calibrationManagerExtended.getCalibPAGain().getCalibrationTableData(groupIdx));
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return res;
	}

	public boolean setCalibrationTable(final Type type, final int groupIdx, final ICalibrationData calibration, final boolean persist) {
		boolean res;
		switch (type) {
			case UT_GAIN:
				// The incoming data is converted to a short array, and persist is passed through
				// unchanged to the table object.
				res = this.calibrationManagerExtended.getCalibConvGainLegacy().setCalibrationTableData(groupIdx, CalibrationData.toArrayOfShort(calibration.getData()), persist);
				break;
			case PA_GAIN:
				res = this.calibrationManagerExtended.getCalibPAGain().setCalibrationTableData(groupIdx, CalibrationData.toArrayOfShort(calibration.getData()), persist);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return res;
	}

	public boolean reloadCalibration(final Type type, final int groupIdx) {
		boolean res;
		switch (type) {
			case UT_GAIN:
				res = this.calibrationManagerExtended.getCalibConvGainLegacy().reloadCalibration(groupIdx);
				break;
			case PA_GAIN:
				res = this.calibrationManagerExtended.getCalibPAGain().reloadCalibration(groupIdx);
				break;
			default:
				throw new UnsupportedOperationException();
		}
		return res;
	}

}

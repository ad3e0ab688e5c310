package fr.m2m.hal.platform.portable.generic.calibration;

/**
 * Linearization through a calibration table: entry i is the calibrated value (times precision) of the input
 * i * step; inputs between two entries are interpolated linearly.
 */
public class LinearizationTool
{
	private final short[] table;
	private final double step;
	private final double precision;

	public LinearizationTool(final short[] table, final double step, final double precision)
	{
		this.table = table;
		this.step = step;
		this.precision = precision;
	}

	/**
	 * @param value
	 *            the input value
	 * @param result
	 *            array reused when not null
	 * @return {linearized value, 0} inside the table; {nearest table bound value, 1} outside it
	 */
	public double[] getValueLinearized(final double value, final double[] result)
	{
		final double[] res = result == null ? new double[2] : result;
		final double pos = value / step;
		final int last = table.length - 1;
		if (pos < 0 || pos > last)
		{
			res[0] = table[pos < 0 ? 0 : last] / precision;
			res[1] = 1;
			return res;
		}
		final int i = Math.min((int) pos, last - 1);
		res[0] = (table[i] + (table[i + 1] - table[i]) * (pos - i)) / precision;
		res[1] = 0;
		return res;
	}

	public short[] getCalibrationTable()
	{
		return table;
	}
}

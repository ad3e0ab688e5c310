/*
 * Loads a short table from a text file in two passes: the non-blank lines are counted to size the
 * array, then each one is trimmed and parsed in file order.
 */
package fr.m2m.hal.platform.portable.generic.calibration;

import fr.m2m.hal.exceptions.HALInternalException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

/**
 * Default calibration table read from a file holding one integer a line (blank lines ignored).
 */
public class DefaultCalibrationValuesShort
{
	private final short[] data;

	public DefaultCalibrationValuesShort(final File file)
	{
		try
		{
			final List<String> lines = Files.readAllLines(file.toPath());
			data = new short[(int) lines.stream().filter(l -> !l.isBlank()).count()];
			int i = 0;
			for (final String line : lines)
			{
				if (!line.isBlank())
				{
					data[i++] = Short.parseShort(line.trim());
				}
			}
		}
		catch (IOException | NumberFormatException e)
		{
			// A read failure, or a line outside the short range such as 40000, ends up here
			// wrapped with the file's absolute path.
			throw new HALInternalException("Fail to load default calibration file \"" + file.getAbsolutePath() + "\" !", e);
		}
	}

	public short[] getData()
	{
		return data;
	}
}

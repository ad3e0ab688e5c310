/*
 * Builds the firmware support for Mantis STANDARD firmware. It loads the firmware properties from
 * the firmware directory and creates platform tools sized from the platform channel counts. It
 * then hands both, with a firmware tools object and a settings generator, to the generic support
 * superclass. The two static factories are public so that acquisition information can be computed
 * without building a full support object.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.FirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.standard.tools.GekkoGenericFwStandardPlatformTools;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.standard.properties.MantisFwStandardProperties;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.MantisFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.mantis.fw.standard.tools.MantisFwStandardTools;

import java.io.File;

public class MantisFwStandardSupport extends FirmwareGenericSupport
{
	public static IPlatformTools createPlatformTools(boolean emulation, IPlatformProperties platformProperties)
	{
		// The tools receive the total, reception and emission PA channel maximums, in that order.
		return new GekkoGenericFwStandardPlatformTools(emulation, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(),
				platformProperties.getCountOfPAChannelEmissionMax());
	}
	
	public static IGekkoGenericFwStandardProperties createFwProperties(File fwRootPath)
	{
		final MantisFwStandardProperties fwProperties = new MantisFwStandardProperties();
		
		// Reads the hand-written fw.properties and fw_auto_generated.properties files from the
		// firmware root; both paths are fixed names inside fwRootPath.
		fwProperties.load(
				new File(fwRootPath, "fw.properties"),
				new File(fwRootPath, "fw_auto_generated.properties"));

		return fwProperties;
	}
	
	public MantisFwStandardSupport(File fwDirectory, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties,
			boolean emulation, ICalibrationManager calibrationManager)
	{
		// The properties and tools are created once here and shared by the tools object and the
		// settings generator in the private constructor, so both see the same instances.
		this(fwDirectory, settingsAjuster, dataProvider, platformProperties,
				MantisFwStandardSupport.createFwProperties(fwDirectory),
				MantisFwStandardSupport.createPlatformTools(emulation, platformProperties), calibrationManager);
	}
	
	private MantisFwStandardSupport(File fwDirectory, ISettingsAjuster settingsAjuster, IDataProvider dataProvider,
			IPlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties, IPlatformTools platformTools, ICalibrationManager calibrationManager)
	{
		super(fwDirectory, fwProperties,
				new MantisFwStandardTools(fwProperties, platformTools),
				new MantisFwStandardSettingsGenerator(platformProperties, fwProperties, new File(fwDirectory, "groups.csv"), new File(fwDirectory, "settings.csv"),
						settingsAjuster, platformTools, dataProvider, calibrationManager));
	}
}

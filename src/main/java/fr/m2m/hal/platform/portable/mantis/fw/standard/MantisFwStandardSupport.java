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
	public static IPlatformTools createPlatformTools(boolean allT64R128PA, IPlatformProperties platformProperties)
	{
		return new GekkoGenericFwStandardPlatformTools(allT64R128PA, platformProperties.getCountOfPAChannelMax(), platformProperties.getCountOfPAChannelReceptionMax(),
				platformProperties.getCountOfPAChannelEmissionMax());
	}
	
	public static IGekkoGenericFwStandardProperties createFwProperties(File fwRootPath)
	{
		MantisFwStandardProperties fwProperties;
		
		fwProperties = new MantisFwStandardProperties();
		
		fwProperties.load(
				new File(fwRootPath, "fw.properties"),
				new File(fwRootPath, "fw_auto_generated.properties"));

		return fwProperties;
	}
	
	public MantisFwStandardSupport(File platformRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider, IPlatformProperties platformProperties,
			boolean allT64R128PA, ICalibrationManager calibrationManager)
	{
		this(platformRoot, settingsAjuster, dataProvider, platformProperties,
				MantisFwStandardSupport.createFwProperties(platformRoot),
				MantisFwStandardSupport.createPlatformTools(allT64R128PA, platformProperties), calibrationManager);
	}
	
	private MantisFwStandardSupport(File platformRoot, ISettingsAjuster settingsAjuster, IDataProvider dataProvider,
			IPlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties, IPlatformTools platformTools, ICalibrationManager calibrationManager)
	{
		super(platformRoot, fwProperties,
				new MantisFwStandardTools(fwProperties, platformTools),
				new MantisFwStandardSettingsGenerator(platformProperties, fwProperties, new File(platformRoot, "groups.csv"), new File(platformRoot, "settings.csv"),
						settingsAjuster, platformTools, dataProvider, calibrationManager));
	}
}

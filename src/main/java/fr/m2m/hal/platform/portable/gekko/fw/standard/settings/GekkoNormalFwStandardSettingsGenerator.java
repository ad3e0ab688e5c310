package fr.m2m.hal.platform.portable.gekko.fw.standard.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;

/**
 * Generator for normal settings data for gekko fw.
 */
public class GekkoNormalFwStandardSettingsGenerator
		extends GekkoGenericFwStandardSettingsGenerator<GekkoNormalFwStandardSettingsBufferWriter>{

	/**
	 * Constructs a GekkoNormalFwStandardSettingsGenerator.
	 *
	 * @param platformProp
	 *            The platform properties.
	 * @param prop
	 *            The generic firmware properties.
	 * @param groupsFile
	 *            The groups file of the settings buffer mapping.
	 * @param settingsFile
	 *            The settings file of the settings buffer mapping.
	 * @param ajuster
	 *            Settings ajuster.
	 * @param tools
	 *            Tools.
	 * @param dataProvider
	 * 				The provider for data.
	 * @param calibrationManager
	 * 					The calibration manager
	 */
	public GekkoNormalFwStandardSettingsGenerator(final IPlatformProperties platformProp, final IGekkoGenericFwStandardProperties prop,
			final File groupsFile, final File settingsFile, final ISettingsAjuster ajuster, final IPlatformTools tools, final IDataProvider dataProvider,
			final ICalibrationManager calibrationManager) {
		// The buffer writer gets a mapper built from the groups and settings files, so those two
		// files set the buffer layout this generator writes into.
		super(platformProp, prop, ajuster, tools,dataProvider, new GekkoGenericFwStandardAcquisitionInformationGenerator(platformProp, prop, tools), new GekkoNormalFwStandardSettingsBufferWriter(platformProp, createBufferMapperSupport(groupsFile,settingsFile)), calibrationManager);

	}

	/**
	 * Pulse voltage comes from the normal-firmware shared tools. The setter must implement both
	 * the PA and the conversion setter interfaces, as the bounded type requires.
	 */
	@Override
	public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(final T setter, final IFullSettingsDataGeneric data,
			final ISettingsAjuster ajuster) {
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data, ajuster);
	}

	/**
	 * Pulse width uses the same shared routine as the voltage, but without the settings ajuster.
	 */
	@Override
	public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(final T setter, final IFullSettingsDataGeneric data) {
		GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
	}



}

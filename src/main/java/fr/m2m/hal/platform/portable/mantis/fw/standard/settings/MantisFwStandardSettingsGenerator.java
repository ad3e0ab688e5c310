/*
 * Generates STANDARD firmware settings for Mantis by applying Mantis-specific pulse voltage and
 * width rules and extra checks around the generic generator. configure() validates salvo
 * transducer types and records whether conventional salvoes exist and whether their channel
 * mapping is crossed. When the mapping is crossed, it wraps the data in an overwriter before the
 * generic configuration runs. After that, it sets the Rx override and conventional switch
 * parameters and rejects phased-array timeslots whose active reception channels collide on a MUX
 * entry.
 */
package fr.m2m.hal.platform.portable.mantis.fw.standard.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALSettingsGeneratorDataInvalidException;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.fw.MantisFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.mantis.fw.standard.settings.overwritter.MantisFwStandardDataGenericOverwritter;
import fr.m2m.hal.settings.data.interfaces.base.ISalvoBase;
import fr.m2m.hal.settings.data.interfaces.base.ITimeslotBase;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

public class MantisFwStandardSettingsGenerator extends GekkoGenericFwStandardSettingsGenerator<MantisFwStandardSettingsBufferWriter>
{
	public MantisFwStandardSettingsGenerator(IPlatformProperties platformProperties, IGekkoGenericFwStandardProperties fwProperties,
			java.io.File groupDefinitionTableCSVFile, java.io.File settingsTableCSVFile, ISettingsAjuster settingsAjuster,
			IPlatformTools platformTools,
			IDataProvider dataProvider,
			ICalibrationManager calibrationManager)
	{
		// The acquisition information generator and the buffer writer are built from the same
		// properties and tools passed to this generator; the writer maps its buffers from the two
		// CSV tables.
		super(platformProperties, fwProperties, settingsAjuster, platformTools, dataProvider, new GekkoGenericFwStandardAcquisitionInformationGenerator(platformProperties, fwProperties, platformTools),
				new MantisFwStandardSettingsBufferWriter(platformProperties, createBufferMapperSupport(groupDefinitionTableCSVFile, settingsTableCSVFile)),
				calibrationManager);
	}
	
	@Override
	public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(
			T chunkDigitizationSetter,
			IFullSettingsDataGeneric fullSettingsDataGeneric,
			ISettingsAjuster settingsAjuster)
	{
		// Pulse voltage and width are delegated to shared Mantis tools instead of the generic
		// implementation.
		MantisFwGenericSettingsGeneratorTools.initializePulseVoltage(chunkDigitizationSetter, fullSettingsDataGeneric, settingsAjuster);
	}

	@Override
	public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(
			T chunkDigitizationSetter,
			IFullSettingsDataGeneric fullSettingsDataGeneric)
	{
		MantisFwGenericSettingsGeneratorTools.initializePulseWidth(chunkDigitizationSetter, fullSettingsDataGeneric);
	}
	
	@Override
	public void configure(IFullSettingsData fullSettingsData)
	{
		// Set settings
		IFullSettingsDataGeneric fullSettingsDataGeneric = (IFullSettingsDataGeneric) fullSettingsData;
		
		// The MUX constraint is reset to the total timeslot count before super.configure, so the
		// generic configuration starts from a constraint sized for this data.
		this.getSetter().resetMuxConstraint(SettingsGeneratorDataTools.totalTimeslotCount(fullSettingsDataGeneric));
		
		boolean hasConv = false;
		boolean isConvMappingErrored = false;
		
		if (fullSettingsDataGeneric.getSalvoes() != null)
		{
			for (ISalvoBase salvo : fullSettingsDataGeneric.getSalvoes())
			{
				// Emission and reception must both be phased-array or both conventional; a mixed
				// salvo aborts configure before any setter is touched.
				if(salvo.getTransducerEmission().isPhasedArray() != salvo.getTransducerReception().isPhasedArray())
				{
					throw new HALSettingsGeneratorDataInvalidException(
							"A salvo can not use one PA and one Conv transducer !");
				}
				
				if (!salvo.getTransducerEmission().isPhasedArray())
				{					
					hasConv = true;
					
					// Only the first active channel of each transducer is compared; an empty
					// active channel set makes iterator().next() throw NoSuchElementException.
					int emKey = salvo
							.getTransducerEmission()
							.getActiveChannels()
							.iterator().next();
					
					int rxKey = salvo
							.getTransducerReception()
							.getActiveChannels()
							.iterator().next();
					
					// Only the last conventional salvo decides the mapping state
					isConvMappingErrored = salvo
							.getTransducerEmission()
							.getChannelMapping(emKey) != salvo
									.getTransducerReception().getChannelMapping(rxKey);
					
				}
			}

			// The overwriter replaces the data for both super.configure and the checks below.
			if (hasConv && isConvMappingErrored)
			{
				fullSettingsDataGeneric = new MantisFwStandardDataGenericOverwritter(
						fullSettingsDataGeneric);
			}
		}
		
		super.configure(fullSettingsDataGeneric);

		// These static parameters are set after super.configure, so they take precedence over any
		// value the generic configuration wrote.
		this.getSetter().set_staticParam_pg_rx_override(fullSettingsDataGeneric.isAlwaysRxModeEnabled());
		
		// The conventional switch is written only when at least one conventional salvo exists;
		// otherwise the setter's current value is left unchanged.
		if (hasConv)
		{
			this.getSetter().set_staticParam_conv_er_switch(isConvMappingErrored);
		}
		
		if (fullSettingsDataGeneric.getSalvoes() != null)
		{
			for (int salvoIndex = 0; salvoIndex < fullSettingsDataGeneric.getSalvoes()
					.size(); ++salvoIndex)
			{
				ISalvoBase salvo = fullSettingsDataGeneric.getSalvoes().get(salvoIndex);

				for (int timeSlotIndex = 0; timeSlotIndex < salvo.getTimeslotCount(); ++timeSlotIndex)
				{
					ITimeslotBase timeSlot = salvo.getTimeslot(timeSlotIndex);

					if (salvo.getTransducerEmission().isPhasedArray())
					{
						int usedMuxEntries = 0;

						for (int channelKey : timeSlot.getReceptionActiveChannels())
						{

							// Analyse mapping of each active channel: two active channels may not share a MUX entry
							int muxEntryBit = 1 << ( salvo.getTransducerReception()
									.getChannelMapping(channelKey)
									% 16);

							if ((usedMuxEntries & muxEntryBit) == 0)
							{
								usedMuxEntries |= muxEntryBit;
							}
							else
							{
								throw new HALSettingsGeneratorDataInvalidException("Bad MUX sum active channel configuration (Try to enable two real channels connected on the same mux entry) !");
							}
						}
					}
				}
			}
		}
	}
}

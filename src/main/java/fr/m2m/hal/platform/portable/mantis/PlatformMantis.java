/*
 * Adapts the generic first-generation platform to a Mantis device that accepts only the 16x64
 * ultrasound MUX and offers STANDARD and TFM firmware. It opens data-provider sessions with a
 * bounded number of retries. It checks whether a software version suits the detected CPU revision.
 * It also builds the firmware support and calibration objects for each category.
 * getAcquisitionInformation keeps one acquisition information generator in instance fields and
 * reuses it while the requested category stays the same, so calls that alternate between
 * categories rebuild it every time.
 */
package fr.m2m.hal.platform.portable.mantis;

import fr.cea.impact.core.LogSettings;
import fr.cea.impact.util.VersionTools;
import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.exceptions.HALInvalidValueException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.identification.HwIdentification;
import fr.m2m.hal.platform.EnumMuxUS;
import fr.m2m.hal.platform.EnumPlatform;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.PlatformGenericGen1;
import fr.m2m.hal.platform.portable.generic.calibration.IHardwareCalibrationManagerExtended;
import fr.m2m.hal.platform.portable.generic.controller.DataProvider;
import fr.m2m.hal.platform.portable.generic.fw.IFirmwareGenericSupport;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.IAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.GekkoGenericFwTFMSettingsGenerator;
import fr.m2m.hal.platform.portable.generic.fw.tfm.settings.overwritter.FullSettingsDataTFMMuxOverwritter;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.mantis.calibration.MantisHardwareCalibrationManager;
import fr.m2m.hal.platform.portable.mantis.fw.standard.MantisFwStandardSupport;
import fr.m2m.hal.platform.portable.mantis.fw.tfm.MantisFwTFMSupport;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

import java.io.File;
import java.util.Arrays;
import java.util.List;

public class PlatformMantis extends PlatformGenericGen1
{
	/**
	 * Category that the cached acquisitionInformationGenerator was built for; null until the first
	 * getAcquisitionInformation call.
	 */
	private EnumFirmwareCategory firmwareCategoryForAcquisitionInfo;
	/**
	 * Lazily built generator for firmwareCategoryForAcquisitionInfo; reset to null whenever the
	 * requested category changes.
	 */
	private IAcquisitionInformationGenerator acquisitionInformationGenerator;

	public PlatformMantis(File root, File calibrationRoot, EnumMuxUS enumMux, boolean emulationMode, IHCMSystem hcmSystem)
	{
		// The firmware category list is produced by a static method because instance members
		// cannot be used before super() returns.
		super(root, calibrationRoot, "Mantis", enumMux, emulationMode, new PlatformMantisProperties(emulationMode, enumMux), hcmSystem, getFwCategoriesAvailable());

		// The MUX check runs only after the superclass constructor has fully run, so any work done
		// there has already happened when a wrong MUX type is rejected.
		if(enumMux != EnumMuxUS.MUX_16x64)
		{
			throw new HALInternalException("Invalid MUX US type !");
		}
	}

	@Override
	public IDataProvider createDataProvider(int platformId, int cpuRevision)
	{
		return new DataProvider(platformId, cpuRevision);
	}

	/**
	 * Any 3.1.x version is decided by its hotfix alone, whatever the CPU revision: 3.1.12 is
	 * rejected and 3.1.13 is accepted. Every other version is compared with a per-revision minimum
	 * build.
	 */
	public boolean isSwVersionIdCompatible(VersionTools.VersionId swVersionId)
	{
		if((swVersionId.getMajor() == 3) && (swVersionId.getMinor() == 1))
		{
			return (swVersionId.getHotfix() >= 13);
		}
		
		// Revisions 0 to 3 accept any version. Revision 4 needs at least "4.0.2 b5", revision 5
		// needs at least "4.0.3 b2", and any higher or unlisted revision needs "4.0.4 b3". The
		// comparison uses the numeric ids that VersionTools derives.
		switch(HwIdentification.get().getCPURevision())
		{
			case 0:
			case 1:
			case 2:
			case 3:
				return true;
				
			case 4:
			{				
				return (swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.2 b5").getId());
			}

			case 5:
			{
				return (swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.3 b2").getId());
			}

			default:
			{				
				return (swVersionId.getId() >= VersionTools.getSoftwareVersionId("4.0.4 b3").getId());
			}
		}
		
	}
	
	private static List<EnumFirmwareCategory> getFwCategoriesAvailable()
	{
		// Only these two categories are passed to the superclass, even though getCategoryIndex
		// also maps ATFM and TFM_HR.
		return Arrays.asList(EnumFirmwareCategory.STANDARD, EnumFirmwareCategory.TFM);
	}
	
	@Override
	public int getCategoryIndex(EnumFirmwareCategory firmwareCategory)
	{
		int categoryIndex;
		// Each handled category maps to a fixed index from 1 to 4; any other value throws instead
		// of returning a default.
		switch(firmwareCategory)
		{
			case ATFM:
				categoryIndex = 1;
				break;
				
			case STANDARD:
				categoryIndex = 2;
				break;
				
			case TFM:
				categoryIndex = 3;
				break;
				
			case TFM_HR:
				categoryIndex = 4;
				break;
				
			default:
				throw new HALInvalidValueException("Unhandled firmware category: " + firmwareCategory);
		}
		
		return categoryIndex;
	}

	public EnumPlatform getPlatform()
	{
		return isEmulationMode() ? EnumPlatform.MANTIS_EMU : EnumPlatform.MANTIS;
	}

	@Override
	public boolean openSession(int processId, int slot, boolean performInitialReset)
	{
		// The public entry starts the retry counter at 0; the caller's reset flag applies only to
		// the first attempt.
		return this.openSession(processId, slot, performInitialReset, 0);
	}
	
	private void dispatchSessionErrorCode(String errorName)
	{
	}
	
	/**
	 * Calls itself on FPGA-related errors. Each retry raises openSessionTryCount by one. A failure
	 * at count 20 returns false, so a session gets at most 21 attempts in total (the first plus 20
	 * retries).
	 */
	private boolean openSession(int processId, int slot, boolean performInitialReset, int openSessionTryCount)
	{
		
		IDataProvider.EDPCSessionError sessionErrorCode = getDataProvider().openSession(processId, slot, performInitialReset);
		
		dispatchSessionErrorCode(sessionErrorCode.name());
		
		switch(sessionErrorCode)
		{
			case DPC_Session_NoError:
				if (openSessionTryCount > 0)
				{
					LogSettings.printLn("[FPGA Reinit] FPGA initialization success after " + openSessionTryCount +
							" additional try(ies)");
				}
				return true;
				
			case DPC_Session_GenericError:
			case DPC_Session_FPGAError:
			case DPC_Session_FPGA_DDRError:
				if (openSessionTryCount < 20)
				{
					if (sessionErrorCode == IDataProvider.EDPCSessionError.DPC_Session_FPGA_DDRError)
					{
						LogSettings.printLn("FPGA-DDR initialization failed (see IMPACT-8546). Try again...");
					}
					else
					{
						LogSettings.printLn("FPGA initialization failed (see IMPACT-8546). Try again...");
					}
					
					// Retry with an initial reset
					return this.openSession(processId, slot, true, openSessionTryCount + 1);
				}
								
				// fail reached ...
				return false;
				
			default:
				// Any other session error code is treated as a programming error and is not
				// retried.
				throw new HALInternalException("Unsupported DPC Session Error Code !");
		}
				
	}
	
	@Override
	public IHardwareCalibrationManagerExtended createHardwareCalibrationManager(IDataProvider dataProvider, IPlatformProperties platformProperties)
	{
		return new MantisHardwareCalibrationManager(dataProvider, platformProperties, this.getDefaultCalibrationRootFile());
	}

	/**
	 * Only STANDARD and TFM are built here, which matches getFwCategoriesAvailable. The STANDARD
	 * support also receives the platform calibration manager; the TFM support does not.
	 */
	@Override
	public IFirmwareGenericSupport createGekkoFWSupport(EnumFirmwareCategory firmwareCategory, boolean useEmulation, File fwDirectory,
			ISettingsAjuster settingsAjuster, IDataProvider dataProvider)
	{
		IFirmwareGenericSupport fwSupport = null;
		
		switch(firmwareCategory)
		{
			case STANDARD:
				fwSupport = new MantisFwStandardSupport(fwDirectory, settingsAjuster, dataProvider, this.getProperties(), useEmulation, this.getCalibrationManager());
				break;
				
			case TFM:
				fwSupport = new MantisFwTFMSupport(fwDirectory, settingsAjuster, dataProvider, this.getProperties(), useEmulation);
				break;
				
			

			default:
				throw new HALInvalidValueException("Firmware category", firmwareCategory.toString());
		}
		
		return fwSupport;
	}

	@Override
	public IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory firmwareCategory, IFullSettingsData fullSettingsData)
	{
		// Changing category drops the cached generator, so the next branch rebuilds it from that
		// category's firmware directory under platformRoot.
		if(firmwareCategory != this.firmwareCategoryForAcquisitionInfo)
		{
			this.firmwareCategoryForAcquisitionInfo = firmwareCategory;
			this.acquisitionInformationGenerator = null;
		}
		
		switch(this.firmwareCategoryForAcquisitionInfo)
		{
			case STANDARD:
				if (this.acquisitionInformationGenerator == null)
				{
					File fwRootPath = new File(this.platformRoot, createFWDirName(firmwareCategory));
					
					// Platform tools are created with emulation off here, independent of
					// isEmulationMode().
					this.acquisitionInformationGenerator = new GekkoGenericFwStandardAcquisitionInformationGenerator(this.getProperties(),
							MantisFwStandardSupport.createFwProperties(fwRootPath), MantisFwStandardSupport.createPlatformTools(false, this.getProperties()));
				}
				return this.acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsData);

			case TFM:
				if (this.acquisitionInformationGenerator == null)
				{
					File fwRootPath = new File(this.platformRoot, createFWDirName(firmwareCategory));
					
					this.acquisitionInformationGenerator = new GekkoGenericFwTFMAcquisitionInformationGenerator(this.getProperties(),
							MantisFwTFMSupport.createFwProperties(fwRootPath), MantisFwTFMSupport.createPlatformTools(false, this.getProperties()), false);
				}
				
				// The TFM path never passes the caller's data directly. The cast requires an
				// IFullSettingsDataGeneric. The data is first turned into settings with an
				// emission decimator, then wrapped so that the MUX and PA reception channel
				// maximums from the platform properties apply.
				FullSettingsDataTFMMuxOverwritter fullSettingsDataTFMMuxOverwritter = new FullSettingsDataTFMMuxOverwritter(
						GekkoGenericFwTFMSettingsGenerator.createSettingsWithEmissionDecimator((IFullSettingsDataGeneric) fullSettingsData), this.getProperties().getCountOfMUXPAChannelReceptionMax(), this.getProperties().getCountOfPAChannelReceptionMax());
				
				return this.acquisitionInformationGenerator.getAcquisitionInformation(fullSettingsDataTFMMuxOverwritter);

			default:
				throw new HALInvalidValueException("Firmware category", firmwareCategory.toString());
		}
	}
}

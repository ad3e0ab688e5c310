/*
 * Builds firmware settings for one platform family. It plugs a generic acquisition-information
 * generator and a platform-specific buffer writer into the shared standard settings generator, and
 * the writer is given mappings built from the groups and settings files. Pulse voltage and pulse
 * width setup go to shared platform tools. configure wraps the base configuration: it resets a mux
 * constraint sized by the total timeslot count before the base step runs, then writes a
 * receive-override flag for each timeslot after it.
 */
package fr.m2m.hal.platform.portable.salamander.fw.standard.settings;

import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.fw.properties.IGekkoGenericFwStandardProperties;
import fr.m2m.hal.platform.IPlatformProperties;
import fr.m2m.hal.platform.IPlatformTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardAcquisitionInformationGenerator;
import fr.m2m.hal.platform.portable.generic.fw.standard.settings.GekkoGenericFwStandardSettingsGenerator;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;
import fr.m2m.hal.platform.portable.salamander.fw.SalamanderFwGenericSettingsGeneratorTools;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;
import fr.m2m.tools.SettingsGeneratorDataTools;

import java.io.File;

public class SalamanderFwStandardSettingsGenerator
        extends GekkoGenericFwStandardSettingsGenerator<SalamanderFwStandardSettingsBufferWriter> {
    public SalamanderFwStandardSettingsGenerator(IPlatformProperties platformProperties,
                                                 IGekkoGenericFwStandardProperties properties,
                                                 File groupsFile,
                                                 File settingsFile,
                                                 ISettingsAjuster settingsAjuster,
                                                 IPlatformTools platformTools,
                                                 IDataProvider dataProvider,
                                                 ICalibrationManager calibrationManager) {
        // The helper objects are built here, not passed in. The acquisition-information generator
        // gets the same platform properties, properties and tools as the base class, and
        // createBufferMapperSupport turns the two files into the writer's mapping support.
        super(platformProperties,
              properties,
              settingsAjuster,
              platformTools,
              dataProvider,
              new GekkoGenericFwStandardAcquisitionInformationGenerator(platformProperties,
                                                                        properties,
                                                                        platformTools),
              new SalamanderFwStandardSettingsBufferWriter(platformProperties,
                                                           createBufferMapperSupport(groupsFile, settingsFile)),
              calibrationManager);
    }

    /**
     * The intersection bound means any setter passed in must implement both chunk digitization
     * interfaces. The setter, data and ajuster are passed unchanged to the shared tools.
     */
    @Override
    public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(T setter,
                                                                                                             IFullSettingsDataGeneric data,
                                                                                                             ISettingsAjuster settingsAjuster) {
        SalamanderFwGenericSettingsGeneratorTools.initializePulseVoltage(setter,
                                                                         data,
                                                                         settingsAjuster);
    }

    @Override
    public <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(T setter,
                                                                                                           IFullSettingsDataGeneric data) {
        SalamanderFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
    }

    @Override
    public void configure(IFullSettingsData data) {
        // The cast throws ClassCastException if the data does not also implement the generic
        // interface.
        IFullSettingsDataGeneric dataGeneric = (IFullSettingsDataGeneric) data;

        // The count is computed once, so the reset and the loop below both cover the same timeslot
        // range.
        int totalTimeslotCount = SettingsGeneratorDataTools.totalTimeslotCount(dataGeneric);
        // The reset runs before super.configure, so the base configuration sees a mux constraint
        // sized to this data's timeslot count.
        getSetter().resetMuxConstraint(totalTimeslotCount);
        super.configure(dataGeneric);

        // This runs after the base configuration, and every timeslot gets the same always-Rx flag.
        // For example, a count of 4 writes indices 0 to 3, and a count of 0 writes nothing.
        for(int i = 0; i < totalTimeslotCount; i++) {
            this.getSetter().set_dynamicParam_pg_rx_override(i,
                    dataGeneric.isAlwaysRxModeEnabled());
        }
    }
}

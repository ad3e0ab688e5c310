package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.partial.IPartialSettingsGeneratorData;

import java.io.File;
import java.util.List;

/**
 * Turns settings data into the firmware settings buffer and describes the resulting acquisition.
 */
public interface ISettingsGeneratorPortable
{
    void configure(IFullSettingsData data);

    void configurePartial(IPartialSettingsGeneratorData data);

    void configurePartial(List<IPartialSettingsGeneratorData> datas);

    /** Writes the current settings buffer to a file. */
    void exportSettings(File destinationFile);

    IAcquisitionInformationEx getAcquisitionInformation();

    IAcquisitionInformation getAcquisitionInformation(IFullSettingsData data);

    IFullSettingsData getCurrentSettings();

    /** Stamps the settings id and sends the buffer to the device. */
    void updateSettings(short settingsMajorId, short settingsMinorId);

    /** Reads the firmware mapping files again. */
    void updateSettingsMapping();

    double getSettingMaxValue(String settingName);

    double getSettingMinValue(String settingName);

    boolean settingExists(String settingName);
}

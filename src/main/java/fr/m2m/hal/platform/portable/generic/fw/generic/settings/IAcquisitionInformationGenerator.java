package fr.m2m.hal.platform.portable.generic.fw.generic.settings;

import fr.m2m.hal.IAcquisitionInformationEx;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Computes what a firmware acquires for given settings (frame layout, blocks, sizes).
 */
public interface IAcquisitionInformationGenerator
{
    IAcquisitionInformationEx getAcquisitionInformation(IFullSettingsData data);

    /** @return the number of data blocks of a frame for these settings (0 when there is none) */
    default int getShotBlockSize(final IFullSettingsDataGeneric data)
    {
        return getAcquisitionInformation(data).getBlockCount();
    }
}

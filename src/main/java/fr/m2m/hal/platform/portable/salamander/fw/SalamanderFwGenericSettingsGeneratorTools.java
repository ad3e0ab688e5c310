/*
 * Static helpers that set pulse voltage and pulse width for the Salamander firmwares. They hand
 * each call, unchanged, to the Gekko normal firmware helpers. The setter type must implement both
 * the PA and the conventional digitization setter interfaces.
 */
package fr.m2m.hal.platform.portable.salamander.fw;

import fr.m2m.hal.platform.portable.gekko.fw.GekkoNormalFwGenericSettingsGeneratorTools;
import fr.m2m.hal.platform.portable.generic.ISettingsAjuster;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkDigitizationPASetter;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsDataGeneric;

/**
 * Pulser settings of the Salamander firmwares: the pulser is the Gekko one (HT groups and tables as its settings mapping lists them).
 */
public final class SalamanderFwGenericSettingsGeneratorTools
{
    /**
     * Private constructor: the class is only used through its static methods.
     */
    private SalamanderFwGenericSettingsGeneratorTools()
    {
    }

    /**
     * Arguments pass through untouched, so any check or failure comes from the Gekko helper.
     */
    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseVoltage(final T setter,
            final IFullSettingsDataGeneric data, final ISettingsAjuster ajuster)
    {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseVoltage(setter, data, ajuster);
    }

    public static <T extends IChunkDigitizationPASetter & IChunkDigitizationConvSetter> void initializePulseWidth(final T setter,
            final IFullSettingsDataGeneric data)
    {
        GekkoNormalFwGenericSettingsGeneratorTools.initializePulseWidth(setter, data);
    }
}

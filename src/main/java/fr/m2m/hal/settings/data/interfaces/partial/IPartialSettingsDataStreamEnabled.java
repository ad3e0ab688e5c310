/*
 * Partial settings data that only says whether FMC is enabled.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsDataStreamEnabled extends IPartialSettingsGeneratorData
{
    boolean isFMCEnabled();
}

package fr.m2m.hal.settings.data.interfaces.partial;

/**
 * A part of the settings to update without configuring them all again.
 */
public interface IPartialSettingsGeneratorData
{
}

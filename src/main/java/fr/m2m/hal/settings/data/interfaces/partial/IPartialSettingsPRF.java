/*
 * Partial settings carrying a new PRF for the salvo at getSalvoIdx.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsPRF extends IPartialSettingsGeneratorData
{
    int getSalvoIdx();

    double getPRF();
}

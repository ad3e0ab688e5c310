/*
 * Partial settings carrying a gate list for the salvo at getSalvoIdx.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.IGate;

import java.util.List;

public interface IPartialSettingsGates extends IPartialSettingsGeneratorData
{
    int getSalvoIdx();

    List<IGate> getGates();
}

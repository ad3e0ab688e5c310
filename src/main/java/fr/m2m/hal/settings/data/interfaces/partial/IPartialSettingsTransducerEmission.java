/*
 * Partial settings carrying a transducer emission for the salvo at getSalvoIdx; IPartialSettingsUT
 * extends it.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ITransducerEmission;

public interface IPartialSettingsTransducerEmission extends IPartialSettingsGeneratorData
{
    int getSalvoIdx();

    ITransducerEmission getTransducerEmission();
}

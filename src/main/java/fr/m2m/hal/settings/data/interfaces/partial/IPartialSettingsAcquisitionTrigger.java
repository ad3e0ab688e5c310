/*
 * Partial settings carrying only the trigger and the coders of an acquisition.
 */
package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.ICoder;
import fr.m2m.hal.settings.data.interfaces.base.ITrigger;

public interface IPartialSettingsAcquisitionTrigger extends IPartialSettingsGeneratorData
{
    ITrigger getTrigger();

    ICoder getCoder();
}

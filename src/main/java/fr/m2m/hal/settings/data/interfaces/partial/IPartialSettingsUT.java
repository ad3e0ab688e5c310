package fr.m2m.hal.settings.data.interfaces.partial;

import fr.m2m.hal.settings.data.interfaces.base.IFIR;
import fr.m2m.hal.settings.data.interfaces.base.ITransducerReception;

/**
 * Ultrasound settings of a salvo: emission, PRF, reception and FIR filter.
 */
public interface IPartialSettingsUT extends IPartialSettingsTransducerEmission, IPartialSettingsPRF
{
    ITransducerReception getTransducerReception();

    IFIR getFIR();
}

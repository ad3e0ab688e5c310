package fr.m2m.hal.settings.data.interfaces.partial;

public interface IPartialSettingsSampling extends IPartialSettingsGeneratorData
{
    int getSalvoIdx();

    /** the salvo's new sampling delay (us) */
    double getSamplingDelay();
}

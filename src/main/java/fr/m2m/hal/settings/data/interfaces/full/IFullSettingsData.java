package fr.m2m.hal.settings.data.interfaces.full;

/**
 * The whole settings of an acquisition, given to a settings generator.
 */
public interface IFullSettingsData
{
    boolean isCalibrationModeEnabled();
}

/*
 * Applies hardware calibration while settings are generated: it linearizes gains and high voltages
 * for an index and writes the linearization data into the calibration chunks.
 */
package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationConvSetter;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.setters.interfaces.IChunkCalibrationPASetter;

/**
 * Hardware calibration applied while generating settings.
 */
public interface ISettingsAjuster
{
    double linearizeConvAnalogicGain(int setIdx, double value);

    /**
     * The settings tools pass the hardware channel as setIdx here, but the HT group index to
     * linearizePaHT.
     */
    double linearizeConvHT(int setIdx, double value);

    double linearizePaHT(int setIdx, double value);

    void configureLinearizationPASettings(IChunkCalibrationPASetter paSetter);

    void configureLinearizationConvSettings(IChunkCalibrationConvSetter convSetter);
}

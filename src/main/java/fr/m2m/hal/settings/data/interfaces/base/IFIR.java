/*
 * FIR filter settings of a salvo: an EFIRMode plus a minimum and a maximum frequency.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface IFIR
{
    enum EFIRMode
    {
        FIR_OFF,
        FIR_LOWPASS,
        FIR_HIGHPASS,
        FIR_BANDPASS
    }

    EFIRMode getFIRMode();

    double getMinFrequency();

    double getMaxFrequency();
}

package fr.m2m.hal.settings.data.interfaces.base;

/**
 * A salvo of the TFM firmware (full matrix capture).
 */
public interface ISalvoTFM extends ISalvoBase
{
    /** @return n to keep every n-th emission timeslot (1 keeps them all) */
    int getEmissionDecimation();
}

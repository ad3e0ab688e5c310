/*
 * One point of an ITCGCurve, pairing a time with a gain.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITCGPoint
{
    double getTime();

    double getGain();
}

/*
 * The two modes an ICoderInput reports through getTopDetectionMode: quadrature, or clock and
 * direction.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public enum ECoderTopDetectionMode
{
    QUADRATURE,
    CLOCK_AND_DIRECTION
}

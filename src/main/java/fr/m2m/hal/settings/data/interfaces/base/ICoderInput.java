/*
 * Settings of one coder input, returned by ICoder.getCoderInput and extended by ICoderButton.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ICoderInput
{
    ECoderTopDetectionMode getTopDetectionMode();

    boolean isInverted();
}

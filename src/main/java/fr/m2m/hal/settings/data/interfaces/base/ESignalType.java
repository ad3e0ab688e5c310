/*
 * Signal kind a standard salvo reports through ISalvo.getSignalType: RF or envelope.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public enum ESignalType
{
    RF,
    ENVELOPE
}

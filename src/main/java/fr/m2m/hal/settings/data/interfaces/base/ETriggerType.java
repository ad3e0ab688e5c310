/*
 * Trigger sources an ITrigger reports: CONTINUE, TIMER, or coder input 1, 2 or 3.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public enum ETriggerType
{
    CONTINUE,
    TIMER,
    CODER_INPUT_1,
    CODER_INPUT_2,
    CODER_INPUT_3
}

/*
 * Acquisition trigger settings: source type, inhib flag, timer frequencies and coder step.
 */
package fr.m2m.hal.settings.data.interfaces.base;

public interface ITrigger
{
    ETriggerType getType();

    boolean isInhibActive();

    double getTimerFrequency();

    double getVisualizationTimerFrequency();

    int getCoderStep();
}

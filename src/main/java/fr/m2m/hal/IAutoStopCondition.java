/*
 * A single check of whether an automatic stop condition has been reached.
 */
package fr.m2m.hal;

public interface IAutoStopCondition {
    boolean isAutoStopConditionReached();
}

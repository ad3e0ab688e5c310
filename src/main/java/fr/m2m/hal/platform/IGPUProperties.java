/*
 * Tells whether the platform has a compatible GPU.
 */
package fr.m2m.hal.platform;

public interface IGPUProperties {
    boolean hasGPUCompatible();
}

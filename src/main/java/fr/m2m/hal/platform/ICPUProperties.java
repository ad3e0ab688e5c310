/*
 * Reports the hardware revision, one of A, B or C, of a CPU.
 */
package fr.m2m.hal.platform;

public interface ICPUProperties {
    IPlatformProperties.Revision getRevision();
}

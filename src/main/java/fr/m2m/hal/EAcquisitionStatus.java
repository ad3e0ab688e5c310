/*
 * Result of an acquisition status check: no error, or one of three failure kinds.
 */
package fr.m2m.hal;

public enum EAcquisitionStatus {
    NO_ERROR, LOSSLESS_STREAM_ERROR, DISK_FULL, MEMORY_FULL
}

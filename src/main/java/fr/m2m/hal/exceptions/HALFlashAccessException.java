/*
 * HAL error for a failed flash access, created with a fixed message.
 */
package fr.m2m.hal.exceptions;

public class HALFlashAccessException extends HALException {
    public HALFlashAccessException() {
        super("Flash access failed");
    }
}

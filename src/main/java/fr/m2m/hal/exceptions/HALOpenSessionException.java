/*
 * Signals that a session could not be opened, with a fixed message.
 */
package fr.m2m.hal.exceptions;

public class HALOpenSessionException extends HALException {
    public HALOpenSessionException() {
        super("Fail to open session");
    }
}

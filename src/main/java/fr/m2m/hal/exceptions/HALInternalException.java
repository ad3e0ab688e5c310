/*
 * Wraps an internal HAL failure as a HALException, built from a message, a cause, or both.
 */
package fr.m2m.hal.exceptions;

public class HALInternalException extends HALException {
    public HALInternalException(final String message) {
        super(message);
    }

    public HALInternalException(final Throwable cause) {
        super(cause);
    }

    public HALInternalException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

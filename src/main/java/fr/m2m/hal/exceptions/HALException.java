/*
 * Its four constructors pass the message and cause unchanged to RuntimeException, so no HAL error
 * needs a throws clause.
 */
package fr.m2m.hal.exceptions;

/** Base of the HAL errors (unchecked). */
public class HALException extends RuntimeException {
    public HALException() {
        super();
    }

    public HALException(final String message) {
        super(message);
    }

    public HALException(final Throwable cause) {
        super(cause);
    }

    public HALException(final String message, final Throwable cause) {
        super(message, cause);
    }
}

/*
 * Signals an operation an object does not support, such as the default as...Properties casts of
 * firmware properties.
 */
package fr.m2m.hal.exceptions;

public class HALUnsupportedOperationException extends HALException {
    public HALUnsupportedOperationException() {
        super("Unsupported operation");
    }

    public HALUnsupportedOperationException(final String message) {
        super(message);
    }
}

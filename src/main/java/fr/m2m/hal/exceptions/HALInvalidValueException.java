/*
 * Reports a rejected value; the two-argument form builds the message "name: invalid value
 * <value>".
 */
package fr.m2m.hal.exceptions;

public class HALInvalidValueException extends HALException {
    public HALInvalidValueException(final String message) {
        super(message);
    }

    public HALInvalidValueException(final String name, final Object value) {
        super(name + ": invalid value <" + value + ">");
    }
}

/*
 * Signals settings-generator input data found invalid, carrying the caller's message.
 */
package fr.m2m.hal.exceptions;

public class HALSettingsGeneratorDataInvalidException extends HALException {
    public HALSettingsGeneratorDataInvalidException(final String message) {
        super(message);
    }
}

package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.exceptions.HALException;

/**
 * No frame buffer can be allocated while the frame FIFOs are over their limits.
 */
public class HALOutOfMemoryException extends HALException {

    public HALOutOfMemoryException() {
        super("Frame FIFOs full: no frame buffer available");
    }
}

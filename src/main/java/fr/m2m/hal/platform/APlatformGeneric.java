/*
 * Ties a platform to the services each subclass must supply (settings generator, acquisition
 * engine, calibration manager, connection and acquisition information). Each instance also gets a
 * new temporary directory, named with the prefix "hal-platform-" under the system temporary
 * location.
 */
package fr.m2m.hal.platform;

import fr.m2m.hal.IAcquisitionInformation;
import fr.m2m.hal.IPlatformAcquisitionEngine;
import fr.m2m.hal.IPlatformFrameServices;
import fr.m2m.hal.calibration.ICalibrationManager;
import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.portable.generic.fw.generic.settings.ISettingsGeneratorPortable;
import fr.m2m.hal.settings.data.interfaces.full.IFullSettingsData;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

/** Base of a platform: its services and a temporary directory of its own. */
public abstract class APlatformGeneric implements IPlatformFrameServices {
    private final File tmpRootFile;

    public APlatformGeneric(final File rootDirectory, final File defaultRootDirectory) {
        // Each instance gets a distinct directory; an IOException is rethrown unchecked as
        // HALInternalException with its cause, so construction aborts.
        try {
            tmpRootFile = Files.createTempDirectory("hal-platform-").toFile();
        } catch (IOException e) {
            throw new HALInternalException("Fail to create the temporary directory", e);
        }
    }

    /**
     * Returns the same directory for the whole life of the object.
     */
    public File getTmpRootFile() {
        return tmpRootFile;
    }

    public abstract ISettingsGeneratorPortable getSettingsGenerator();

    public abstract IPlatformAcquisitionEngine getAcquisitionEngine();

    public abstract ICalibrationManager getCalibrationManager();

    public abstract IPlatformConnection getPlatformConnnection();

    /**
     * The answer depends on both the firmware category and the full settings.
     */
    public abstract IAcquisitionInformation getAcquisitionInformation(EnumFirmwareCategory category, IFullSettingsData data);
}

package fr.m2m.hal.platform.portable.generic;

import fr.hcm.client.IHCMSystem;
import fr.m2m.hal.fw.EnumFirmwareCategory;
import fr.m2m.hal.platform.EnumMuxUS;

import java.io.File;
import java.util.List;

/**
 * First generation of portable platforms: the device emulator is a program launched beside the HAL.
 */
public abstract class PlatformGenericGen1 extends PlatformGekkoGeneric {

    /** How signal frames are built by the firmware. */
    public enum FrameBuilderSignalType {
        Standard, Compatibility
    }

    private static final String EMULATOR_PATH = "../../stubs/emulator/emulator.sh";
    private static final int EMULATOR_READY_TIMEOUT_MS = 10000;

    private Process emulatorProcess;

    public PlatformGenericGen1(final File rootDirectory,
                               final File defaultRootDirectory,
                               final String platformDirName,
                               final EnumMuxUS enumMuxUS,
                               final boolean useEmulation,
                               final PlatformGekkoGenericProperties properties,
                               final IHCMSystem hcmSystem,
                               final List<EnumFirmwareCategory> firmwareCategories) {
        super(rootDirectory, defaultRootDirectory, platformDirName, enumMuxUS, useEmulation, properties, hcmSystem, firmwareCategories);
    }

    public FrameBuilderSignalType getFrameBuilderSignalType() {
        return FrameBuilderSignalType.Standard;
    }

    /** In emulation mode, launches the device emulator and waits until it is ready; nothing to do on hardware. */
    @Override
    public void startEmulation() {
        if (isEmulationMode()) {
            emulatorProcess = launchProcessWithSynchro(new File(platformRoot, EMULATOR_PATH).getAbsolutePath(), null,
                    "Emulator", EMULATOR_READY_TIMEOUT_MS);
        }
    }

    /** Ends the device emulator launched by {@link #startEmulation()}, if any. */
    @Override
    public void stopEmulation() {
        if (emulatorProcess != null) {
            emulatorProcess.destroy();
            emulatorProcess = null;
        }
    }
}

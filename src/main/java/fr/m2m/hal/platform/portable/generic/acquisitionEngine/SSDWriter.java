package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import fr.m2m.hal.exceptions.HALInternalException;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGeneric;
import fr.m2m.hal.platform.portable.generic.PlatformGekkoGenericProperties;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

/**
 * Writes the frames marked for recording to the acquisition file, back to back.
 */
public class SSDWriter extends AWorker {
    private static final double MIB = 1 << 20;

    private final IFramePool framesToWrite;
    private final IFrameGeneratorPool frameGeneratorPool;
    private final PlatformGekkoGeneric platform;
    private File file;
    private FileChannel channel;

    public SSDWriter(final IFramePool framesToWrite, final IFrameGeneratorPool frameGeneratorPool, final PlatformGekkoGeneric platform) {
        super("HAL SSD writer");
        this.framesToWrite = framesToWrite;
        this.frameGeneratorPool = frameGeneratorPool;
        this.platform = platform;
    }

    public void open(final File acquisitionFile) {
        file = acquisitionFile;
        try {
            channel = FileChannel.open(file.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException e) {
            throw new HALInternalException(e);
        }
    }

    @Override
    boolean work() {
        final ByteBuffer frame = framesToWrite.popFrame();
        if (frame == null) {
            return false;
        }
        try {
            channel.write(frame.duplicate().position(0).limit(frame.getInt(0)));
        } catch (IOException e) {
            throw new HALInternalException(e);
        }
        frameGeneratorPool.setFrameAsAvailable(frame);
        return true;
    }

    /** Stops once every frame to write has been written. */
    @Override
    public void stop() {
        while (isStarted() && framesToWrite.size() > 0) {
            rest();
        }
        super.stop();
    }

    public void close() {
        if (channel != null) {
            try {
                channel.close();
            } catch (IOException e) {
                throw new HALInternalException(e);
            }
            channel = null;
        }
    }

    /** True when the free space of the recording disk is under the reserved size of the platform. */
    public boolean isSSDFull() {
        final double reservedMiB = ((PlatformGekkoGenericProperties) platform.getProperties()).getStorageReservedSize();
        return platform.getTmpRootFile().getUsableSpace() < reservedMiB * MIB;
    }

    /** True while the acquisition file opened at the start of the recording is there (frames may still be on their way). */
    public boolean acquisitionFileExists() {
        return file != null && file.exists();
    }

    public boolean saveAcquisitionFileTo(final File destinationFile) {
        try {
            Files.move(file.toPath(), destinationFile.toPath());
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean deleteAcquisitionFile() {
        return file == null || !file.exists() || file.delete();
    }
}

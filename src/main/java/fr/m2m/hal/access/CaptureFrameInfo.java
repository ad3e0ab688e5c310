/*
 * Answers layout questions by scanning the block descriptors of one characterized frame on every
 * call, with nothing cached. Salvo and data ids come out distinct in the order their blocks first
 * appear, and a peak address is a block offset plus 8 bytes per shot. The frame id arguments are
 * ignored, so every frame is described with the layout and size of the frame given at
 * construction; CaptureFrameAccess builds one such info per file from its first frame.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.IGeneralPlatformProperties;
import fr.m2m.hal.access.frame.IFrameCharacteristics;
import fr.m2m.hal.exceptions.HALInvalidValueException;

import java.util.stream.IntStream;

/** Frame info of the standard frame format, from its block descriptors. */
public class CaptureFrameInfo implements IFrameInfo {
    /** int sample_index; float value */
    public static final int PEAK_RECORD_SIZE = 8;

    private final IFrameCharacteristics frame;

    public CaptureFrameInfo(final IFrameCharacteristics frame, final IGeneralPlatformProperties prop) {
        this.frame = frame;
    }

    private IntStream blocks() {
        return IntStream.range(0, frame.getBlockCount());
    }

    private IntStream blocks(final int salvoId, final int dataId, final int type) {
        return blocks().filter(b -> frame.getBlockSalvoId(b) == salvoId && frame.getBlockDataId(b) == dataId && frame.getBlockType(b) == type);
    }

    private int block(final int salvoId, final int dataId, final int type) {
        // When several blocks share salvo, data and type, the first one wins; when none matches,
        // HALInvalidValueException is thrown.
        return blocks(salvoId, dataId, type).findFirst()
                .orElseThrow(() -> new HALInvalidValueException("No block of type " + type + " for salvo/data", salvoId + "/" + dataId));
    }

    private boolean hasBlock(final int salvoId, final int dataId, final int type) {
        return blocks(salvoId, dataId, type).findAny().isPresent();
    }

    @Override
    public int[] getSalvoIds() {
        return blocks().map(frame::getBlockSalvoId).distinct().toArray();
    }

    @Override
    public int[] getDataIds(final int salvoId) {
        return blocks().filter(b -> frame.getBlockSalvoId(b) == salvoId).map(frame::getBlockDataId).distinct().toArray();
    }

    @Override
    public boolean hasPeakData(final int salvoId, final int dataId) {
        return hasBlock(salvoId, dataId, IFrameCharacteristics.TYPE_PEAK);
    }

    @Override
    public boolean hasPeakEchoData(final int salvoId, final int dataId) {
        return hasBlock(salvoId, dataId, IFrameCharacteristics.TYPE_PEAK_ECHO);
    }

    @Override
    public int getShotCount(final int salvoId) {
        // The shot count is the largest over all blocks of the salvo: blocks of 4 and 1 shots give
        // 4. A salvo with no block throws.
        return blocks().filter(b -> frame.getBlockSalvoId(b) == salvoId).map(frame::getBlockShotCount).max()
                .orElseThrow(() -> new HALInvalidValueException("salvo", salvoId));
    }

    @Override
    public long getPeakDataAddress(final int frameId, final int salvoId, final int dataId, final int shot) {
        // The long cast keeps the product from overflowing int. Example: block offset 96 and shot
        // 2 give 96 + 2 × 8 = 112.
        return frame.getBlockOffset(block(salvoId, dataId, IFrameCharacteristics.TYPE_PEAK)) + (long) shot * PEAK_RECORD_SIZE;
    }

    @Override
    public long getPeakDataSize(final int frameId, final int salvoId, final int dataId, final int shot) {
        return PEAK_RECORD_SIZE;
    }

    @Override
    public long getPeakEchoDataAddress(final int frameId, final int salvoId, final int dataId) {
        return frame.getBlockOffset(block(salvoId, dataId, IFrameCharacteristics.TYPE_PEAK_ECHO));
    }

    @Override
    public long getPeakEchoDataSize(final int frameId, final int salvoId, final int dataId) {
        // The echo block covers every shot at once: 4 shots make 32 bytes.
        return (long) frame.getBlockShotCount(block(salvoId, dataId, IFrameCharacteristics.TYPE_PEAK_ECHO)) * PEAK_RECORD_SIZE;
    }

    @Override
    public long getFrameSize(final int frameId) {
        return frame.getFrameSize();
    }
}

/*
 * Builds an extractor that decodes 8-byte peak records (int sample index, then float value, in
 * native order) straight from the views it is given. The characteristics passed to the constructor
 * are not kept. A record whose sample index is -1 is reported invalid. A single peak reads one
 * record at the start of its view, and echo data reads the record of shot n at n × 8 bytes into
 * its view.
 */
package fr.m2m.hal.access;

import fr.m2m.hal.access.frame.IFrameCharacteristics;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** Creates the extractor of the frames described by the given characteristics (standard frame format). */
public class CaptureFrameExtractorFactory {
    private static final int INVALID_SAMPLE_INDEX = -1;

    public CaptureFrameExtractorFactory(final IFrameCharacteristics characteristics) {
        // The standard format decodes its records from the block views alone.
    }

    public IFrameExtractor create() {
        return new IFrameExtractor() {
            @Override
            public IPeakData extractPeakData(final ByteBuffer view, final int salvoId, final int dataId, final int shot) {
                // The slice makes index 0 the view's current position, and because slice resets
                // the order to big-endian, native order is set again.
                final ByteBuffer b = view.slice().order(ByteOrder.nativeOrder());
                // Both values are read now, so later changes to the frame buffer don't alter the
                // returned peak.
                final int sampleIndex = b.getInt(0);
                final float value = b.getFloat(4);
                return new IPeakData() {
                    @Override
                    public boolean isValid() {
                        return sampleIndex != INVALID_SAMPLE_INDEX;
                    }

                    @Override
                    public int getSampleIndex() {
                        return sampleIndex;
                    }

                    @Override
                    public float getValue() {
                        return value;
                    }
                };
            }

            @Override
            public IEchoData extractPeakEchoData(final ByteBuffer view, final int salvoId, final int dataId) {
                // Echo values are read on each call from the slice: shot 3 reads the int at byte
                // 24 and the float at byte 28.
                final ByteBuffer b = view.slice().order(ByteOrder.nativeOrder());
                return new IEchoData() {
                    @Override
                    public boolean isValid(final int shot) {
                        return getSampleIndex(shot) != INVALID_SAMPLE_INDEX;
                    }

                    @Override
                    public int getSampleIndex(final int shot) {
                        return b.getInt(shot * CaptureFrameInfo.PEAK_RECORD_SIZE);
                    }

                    @Override
                    public float getValue(final int shot) {
                        return b.getFloat(shot * CaptureFrameInfo.PEAK_RECORD_SIZE + 4);
                    }
                };
            }
        };
    }
}

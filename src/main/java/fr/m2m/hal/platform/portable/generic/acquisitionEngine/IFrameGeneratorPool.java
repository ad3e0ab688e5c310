package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * The frame buffers of the engine, recycled once their frame has been used.
 */
public interface IFrameGeneratorPool {

    /** Sets the size of the frame buffers; buffers of another size are no longer recycled. */
    void initializeFrameSize(int frameSize);

    /** A cleared frame buffer (native order); throws {@link HALOutOfMemoryException} when none can be allocated. */
    ByteBuffer getFrame();

    void setFrameAsAvailable(ByteBuffer frame);

    /** Forgets the available buffers. */
    void clear();
}

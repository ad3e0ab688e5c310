package fr.m2m.hal.platform.portable.generic;

import java.nio.ByteBuffer;

/**
 * Allocates the buffers shared with the acquisition board.
 */
public interface IPlatformBufferProvider {

    ByteBuffer allocateBuffer(int bufferSize);

    void releaseBuffer(ByteBuffer bb);
}

package fr.m2m.hal.access;

import java.io.IOException;
import java.nio.ByteBuffer;

/** Read access to the frames of a data file. */
public interface IFrameAccess extends AutoCloseable {
    int getAvailableFrameCount();

    int getAvailableFrameId(int index);

    IFrameInfo getFrameInfo();

    /** Reads the frame into the buffer from its start; the buffer is then flipped (position 0, limit the frame size). */
    void readFrame(int frameId, ByteBuffer buffer) throws IOException;

    ByteBuffer allocateBuffer(int size);

    int getFrameVersion();

    @Override
    void close() throws IOException;
}

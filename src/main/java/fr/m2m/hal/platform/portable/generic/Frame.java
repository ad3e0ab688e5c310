package fr.m2m.hal.platform.portable.generic;

import fr.m2m.hal.IFrame;

import java.nio.ByteBuffer;

/**
 * A frame handed to the caller while it is locked: a view of the engine's frame buffer.
 */
public class Frame implements IFrame {
    private ByteBuffer buffer;

    public void setBuffer(final ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /** The frame as a read-only buffer from its start, or null when no frame is held. */
    public ByteBuffer getBuffer() {
        return buffer == null ? null : buffer.asReadOnlyBuffer().rewind().order(buffer.order());
    }

    /** The engine's own buffer, to be given back to its pool. */
    public ByteBuffer getBufferSrc() {
        return buffer;
    }

    @Override
    public ByteBuffer getBufferView(final long address, final long size) {
        return buffer.slice((int) address, (int) size).order(buffer.order());
    }
}

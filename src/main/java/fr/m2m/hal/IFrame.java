package fr.m2m.hal;

import java.nio.ByteBuffer;

public interface IFrame {
    /** @return a view (position 0 = address) of size bytes of the frame, address relative to the frame start */
    ByteBuffer getBufferView(long address, long size);
}

/*
 * A thread-safe FIFO of frames. addFrame appends at the tail, popFrame takes from the head and
 * answers null when empty, and peekLastFrame shows the newest without removing it.
 */
package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Deque;

public class FramePool implements IFramePool {
    private final Deque<ByteBuffer> frames = new ArrayDeque<>();

    @Override
    public synchronized void addFrame(final ByteBuffer frame) {
        frames.addLast(frame);
    }

    @Override
    public synchronized ByteBuffer popFrame() {
        return frames.pollFirst();
    }

    @Override
    public synchronized ByteBuffer peekLastFrame() {
        return frames.peekLast();
    }

    @Override
    public synchronized int size() {
        return frames.size();
    }

    @Override
    public synchronized void clear() {
        frames.clear();
    }
}

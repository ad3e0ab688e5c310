package fr.m2m.hal.platform.portable.generic.acquisitionEngine;

import java.nio.ByteBuffer;

/**
 * A FIFO of frames between two stages of the acquisition engine.
 */
public interface IFramePool {

    void addFrame(ByteBuffer frame);

    /** Removes and answers the oldest frame, or null. */
    ByteBuffer popFrame();

    /** Answers the newest frame without removing it, or null. */
    ByteBuffer peekLastFrame();

    int size();

    void clear();
}

package fr.m2m.hal;

/**
 * What a firmware acquires for given settings: the size of its frames.
 */
public interface IAcquisitionInformation
{
    /** @return the size in bytes of a frame as the firmware streams it (header, block descriptors and data) */
    int getFrameFwSize();

    /** @return the size in bytes of a frame whose signal samples are all 16 bits */
    int getFrameSwSize();
}

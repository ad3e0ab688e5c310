package fr.m2m.hal.access.frame;

/**
 * Header and block descriptors of a frame. A block descriptor is: short salvo_id; short data_id; short type;
 * short shot_count; int sample_count; int offset (bytes from the frame start).
 */
public interface IFrameCharacteristics extends IHeaderCharacteristics {
    /** shot_count x sample_count signed 16-bit samples */
    int TYPE_SIGNAL = 0;
    /** one peak record per shot, each addressed on its own */
    int TYPE_PEAK = 1;
    /** one peak record per shot, addressed as one block */
    int TYPE_PEAK_ECHO = 2;

    int getBlockSalvoId(int block);

    int getBlockDataId(int block);

    int getBlockType(int block);

    int getBlockShotCount(int block);

    int getBlockOffset(int block);
}

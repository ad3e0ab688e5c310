package fr.m2m.hal.access.frame;

/** Header of a frame: int frame_size; int frame_id; short settings major/minor ids; short frame_version; short block_count. */
public interface IHeaderCharacteristics {
    int getFrameSize();

    int getFrameId();

    short getSettingsMajorId();

    short getSettingsMinorId();

    int getFrameVersion();

    int getBlockCount();
}

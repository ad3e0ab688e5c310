package fr.m2m.hal.access;

/** Layout of the frames: ids of salvoes and data (gates), and where each block lies (bytes from the frame start). */
public interface IFrameInfo {
    int[] getSalvoIds();

    int[] getDataIds(int salvoId);

    boolean hasPeakData(int salvoId, int dataId);

    boolean hasPeakEchoData(int salvoId, int dataId);

    int getShotCount(int salvoId);

    long getPeakDataAddress(int frameId, int salvoId, int dataId, int shot);

    long getPeakDataSize(int frameId, int salvoId, int dataId, int shot);

    long getPeakEchoDataAddress(int frameId, int salvoId, int dataId);

    long getPeakEchoDataSize(int frameId, int salvoId, int dataId);

    long getFrameSize(int frameId);
}

package fr.m2m.hal.access;

import java.nio.ByteBuffer;

/** Decodes the data of a block, given a view on it (see {@link IFrameInfo} for the addresses). */
public interface IFrameExtractor {

    interface IPeakData {
        boolean isValid();

        int getSampleIndex();

        float getValue();
    }

    interface IEchoData {
        boolean isValid(int shot);

        int getSampleIndex(int shot);

        float getValue(int shot);
    }

    IPeakData extractPeakData(ByteBuffer view, int salvoId, int dataId, int shot);

    IEchoData extractPeakEchoData(ByteBuffer view, int salvoId, int dataId);
}

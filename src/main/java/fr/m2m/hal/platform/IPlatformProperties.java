/*
 * Describes the limits of a platform: channel and coder counts, storage speed, memory and FIFO
 * size limits, FIR frequency ranges and apodization coefficients, minimum PRF, pulse voltage
 * ranges (per tension group for PA), and analog gain caps.
 */
package fr.m2m.hal.platform;

public interface IPlatformProperties {

    enum Revision {
        A, B, C
    }

    int getCountOfCoderMax();

    int getCountOfPAChannelMax();

    int getCountOfPAChannelEmissionMax();

    int getCountOfPAChannelReceptionMax();

    int getCountOfMUXPAChannelReceptionMax();

    double getStorageSpeedMax();

    double getPhysicalMemoryReservedFreeSpaceSize();

    double getPagingFileReservedFreeSpaceSize();

    /**
     * HealthMonitor multiplies FIFO limits of these names by 2^20 and divides by the frame size to
     * get frame counts.
     */
    double getFifoFrameUnprocessedSizeMax();

    double getFifoFrameProcessedSizeMax();

    double getFifoFameToWriteSizeMax();

    double getMonoFIRFreqMin();

    double getMonoFIRFreqMax();

    double getPaFIRFreqMin();

    double getPaFIRFreqMax();

    boolean getFIRApodizationEnabled();

    double getFIRApodizationCoefA0();

    double getFIRApodizationCoefA1();

    double getFIRApodizationCoefA2();

    double getFIRApodizationCoefA3();

    double getFIRApodizationCoefA4();

    double getPrfMin();

    int getPaPulseTensionGroupCount();

    double getPaPulseTensionMinPerGroup(int groupIdx);

    double getPaPulseTensionMaxPerGroup(int groupIdx);

    double getConvPulseTensionMin();

    double getConvPulseTensionMax();

    boolean enableGainConvCalibrationLegacy();

    double getGainAnaEltMax();

    double getGainAnaEltMaxForCalibration();
}

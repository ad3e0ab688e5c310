package fr.m2m.hal.platform.portable.lowlevel;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

/**
 * Access to the acquisition board: session, flash, EEPROM, coders, acquisition control and frame stream.
 */
public interface IDataProvider {

    enum EDPCSessionError {
        DPC_Session_NoError, DPC_Session_GenericError, DPC_Session_FPGAError, DPC_Session_FPGA_DDRError
    }

    /**
     * openSession answers one of EDPCSessionError rather than a boolean, unlike the other calls
     * here.
     */
    EDPCSessionError openSession(int jvmPid, int id, boolean reset);

    boolean isSessionOpened();

    boolean closeSession();

    boolean startAcquisition();

    boolean triggerAcquisition();

    boolean stopAcquisition();

    int timerAcquisition();

    /** Hands the ring buffer the device streams frames into. */
    boolean beginStream(ByteBuffer mirror);

    /** Gives back {@code length} bytes read by the host; answers the bytes ready to be read. */
    int updateStream(int length);

    /** Answers the bytes ready, or -1 after a frame has been dropped on a full ring. */
    int checkStream();

    boolean resetStorageManager();

    boolean getCoderValues(ByteBuffer mirror);

    boolean setCoderValues(ByteBuffer mirror, int coderMask);

    /**
     * The assignment area and the result area each have their own buffer, offset and length.
     */
    boolean updateSettings(ByteBuffer mirrorAssign, int offsetAssignIdValue, int lengthAssign,
                           ByteBuffer mirrorResult, int offsetResultId, int lengthResult);

    boolean endStream();

    int getVersion();

    int getTimestamp();

    int getFlashVersion(int id);

    int getFlashTimestamp(int id);

    int getTemperature();

    int getVccint();

    int getVccaux();

    boolean resetCoder(int mask);

    boolean isAcquisitionPaused();

    boolean setAcquisitionPause(boolean pause);

    boolean setAcquisitionPauseResumeFromCoderEnable(boolean enable);

    boolean startStopCoder(boolean start);

    boolean startStopTimer(boolean start);

    boolean writeEprom(int id, ByteBuffer bb, int offset, int size);

    boolean readEprom(int id, ByteBuffer bb, int offset, int size);

    boolean monitorStream(FloatBuffer monitorView);

    boolean incrementCoder(int id, int step);

    boolean decrementCoder(int id, int step);

    boolean isAcquisitionStarted();

    boolean K7Reset();

    boolean K7Configure();

    boolean K7Initialize();

    /**
     * Readiness does not need a session. A hardware Salamander answers true here while
     * isSessionOpened is still false. An emulated one answers false.
     */
    boolean isK7Ready();

    int getK7Version();

    int getK7Timestamp();

    int getK7Temperature();

    int getK7Vccint();

    int getK7Vccaux();

    int getK7Vccbram();
}

/*
 * Decorates another IDataProvider: every method forwards its arguments unchanged to the wrapped
 * provider and returns that provider's result, and many of them also write a line through
 * LogSettings. Most logged methods log before delegating, so the entry appears even if the wrapped
 * call then throws. The two EEPROM methods log afterwards instead, so that their message can carry
 * the result. Methods on the streaming and polling path, such as beginStream, updateStream,
 * checkStream, endStream, monitorStream, timerAcquisition and the session and pause queries,
 * forward without logging. The wrapper keeps no state of its own besides the wrapped provider.
 */
package fr.m2m.hal.platform.portable.generic.controller;

import fr.cea.impact.core.LogSettings;
import fr.m2m.hal.platform.portable.lowlevel.IDataProvider;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

public class DataProviderLogWrapper implements IDataProvider {

    /**
     * Receives every forwarded call; this class adds nothing to the result or to any exception the
     * wrapped provider raises.
     */
    private final IDataProvider dp;

    public DataProviderLogWrapper(final IDataProvider dp) {
        this.dp = dp;
    }

    @Override
    public EDPCSessionError openSession(final int jvmPid, final int id,
                                        final boolean reset) {
        // The log labels differ from the parameter names: id is printed as "slot" and reset as
        // "force", so openSession(12, 3, true) logs "jvmPid=12, slot=3, force=true".
        LogSettings.printLn("jvmPid=" + jvmPid + ", slot=" + id + ", force=" + reset);
        return dp.openSession(jvmPid, id, reset);
    }

    @Override
    public boolean isSessionOpened() {
        return dp.isSessionOpened();
    }

    @Override
    public boolean closeSession() {
        // Logs with no message and does not log the boolean result; the same pattern is used by
        // most of the no-argument methods below.
        LogSettings.printLn();
        return dp.closeSession();
    }

    @Override
    public boolean startAcquisition() {
        LogSettings.printLn();
        return dp.startAcquisition();
    }

    @Override
    public boolean triggerAcquisition() {
        LogSettings.printLn();
        return dp.triggerAcquisition();
    }

    @Override
    public boolean stopAcquisition() {
        LogSettings.printLn();
        return dp.stopAcquisition();
    }

    /**
     * Not logged, like the other stream calls that follow, so repeated calls on this path add
     * nothing to the log.
     */
    @Override
    public int timerAcquisition() {
        return dp.timerAcquisition();
    }

    @Override
    public boolean beginStream(final ByteBuffer mirror) {
        return dp.beginStream(mirror);
    }

    @Override
    public int updateStream(final int length) {
        return dp.updateStream(length);
    }

    @Override
    public int checkStream() {
        return dp.checkStream();
    }


    @Override
    public boolean resetStorageManager() {
        LogSettings.printLn();
        return dp.resetStorageManager();
    }

    @Override
    public boolean getCoderValues(final ByteBuffer mirror) {
        // Only the call is logged; the mirror buffer contents that the wrapped provider fills or
        // reads are not printed.
        LogSettings.printLn();
        return dp.getCoderValues(mirror);
    }

    @Override
    public boolean setCoderValues(final ByteBuffer mirror, final int coderMask) {
        LogSettings.printLn();
        // The coder mask is passed through but not printed, unlike resetCoder which logs its mask.
        return dp.setCoderValues(mirror, coderMask);
    }

    @Override
    public boolean updateSettings(final ByteBuffer mirrorAssign,
                                  final int offsetAssignIdValue, final int lengthAssign,
                                  final ByteBuffer mirrorResult, final int offsetResultId,
                                  final int lengthResult) {
        LogSettings.printLn();
        // All six arguments reach the wrapped provider in their original order; none of the
        // offsets or lengths is checked here.
        return dp.updateSettings(mirrorAssign, offsetAssignIdValue,
                lengthAssign, mirrorResult, offsetResultId, lengthResult);
    }

    @Override
    public boolean endStream() {
        return dp.endStream();
    }

    @Override
    public int getVersion() {
        LogSettings.printLn();
        return dp.getVersion();
    }

    @Override
    public int getTimestamp() {
        LogSettings.printLn();
        return dp.getTimestamp();
    }

    @Override
    public int getFlashVersion(final int id) {
        // Flash version and timestamp queries forward without logging, while the non-flash
        // getVersion and getTimestamp above do log.
        return dp.getFlashVersion(id);
    }

    @Override
    public int getFlashTimestamp(final int id) {
        return dp.getFlashTimestamp(id);
    }

    @Override
    public int getTemperature() {
        LogSettings.printLn();
        return dp.getTemperature();
    }

    @Override
    public int getVccint() {
        LogSettings.printLn();
        return dp.getVccint();
    }

    @Override
    public int getVccaux() {
        LogSettings.printLn();
        return dp.getVccaux();
    }

    @Override
    public boolean resetCoder(final int mask) {
        // The mask is concatenated as a decimal int, so a mask of 0x5 logs "resetMask=5".
        LogSettings.printLn("resetMask=" + mask);
        return dp.resetCoder(mask);
    }

    @Override
    public boolean isAcquisitionPaused() {
        return dp.isAcquisitionPaused();
    }

    @Override
    public boolean setAcquisitionPause(final boolean pause) {
        LogSettings.printLn("pause=" + pause);
        return dp.setAcquisitionPause(pause);
    }

    @Override
    public boolean setAcquisitionPauseResumeFromCoderEnable(
            final boolean enable) {
        LogSettings.printLn("enable=" + enable);
        return dp.setAcquisitionPauseResumeFromCoderEnable(enable);
    }

    @Override
    public boolean startStopCoder(final boolean start) {
        LogSettings.printLn("startStop=" + start);
        return dp.startStopCoder(start);
    }

    @Override
    public boolean startStopTimer(final boolean start) {
        LogSettings.printLn("startStop=" + start);
        return dp.startStopTimer(start);
    }

    @Override
    public boolean writeEprom(final int id, final ByteBuffer bb, final int offset, final int size) {
        // The write runs first so its result can be logged; if the wrapped call throws, no line is
        // printed for it.
        final boolean ret = dp.writeEprom(id, bb, offset, size);
        // Only the identifier, offset, length and result are logged, never the buffer bytes; for
        // example, a failed 64-byte write at offset 128 to EEPROM 2 logs "identifier = 2 offset =
        // 128 length = 64 res = false".
        LogSettings.printLn("identifier = " + id + " offset = " + offset + " length = " + size + " res = " + ret);
        return ret;
    }

    @Override
    public boolean readEprom(final int id, final ByteBuffer bb, final int offset, final int size) {
        // Same order as writeEprom: read first, then log the outcome, so the message reports
        // whether the read succeeded.
        final boolean ret = dp.readEprom(id, bb, offset, size);
        LogSettings.printLn("identifier = " + id + " offset = " + offset + " length = " + size + " res = " + ret);
        return ret;
    }

    @Override
    public boolean monitorStream(final FloatBuffer monitorView) {
        // Forwarded silently like the other stream methods; the float view is handed over
        // unchanged.
        return dp.monitorStream(monitorView);
    }

    @Override
    public boolean incrementCoder(final int id, final int step) {
        LogSettings.printLn();
        // id and step are forwarded but not printed; decrementCoder below follows the same
        // pattern.
        return dp.incrementCoder(id, step);
    }

    @Override
    public boolean decrementCoder(final int id, int step) {
        LogSettings.printLn();
        return dp.decrementCoder(id, step);
    }

    @Override
    public boolean isAcquisitionStarted() {
        LogSettings.printLn();
        return dp.isAcquisitionStarted();
    }

    @Override
    public boolean K7Reset() {
        // Each K7 operation and query below logs a bare entry and then returns the wrapped
        // provider's result without printing it.
        LogSettings.printLn();
        return dp.K7Reset();
    }

    @Override
    public boolean K7Configure() {
        LogSettings.printLn();
        return dp.K7Configure();
    }

    @Override
    public boolean K7Initialize() {
        LogSettings.printLn();
        return dp.K7Initialize();
    }

    @Override
    public boolean isK7Ready() {
        LogSettings.printLn();
        return dp.isK7Ready();
    }

    @Override
    public int getK7Version() {
        LogSettings.printLn();
        return dp.getK7Version();
    }

    @Override
    public int getK7Timestamp() {
        LogSettings.printLn();
        return dp.getK7Timestamp();
    }

    @Override
    public int getK7Temperature() {
        LogSettings.printLn();
        return dp.getK7Temperature();
    }

    @Override
    public int getK7Vccint() {
        LogSettings.printLn();
        return dp.getK7Vccint();
    }

    @Override
    public int getK7Vccaux() {
        LogSettings.printLn();
        return dp.getK7Vccaux();
    }

    @Override
    public int getK7Vccbram() {
        LogSettings.printLn();
        return dp.getK7Vccbram();
    }
}

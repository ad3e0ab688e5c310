// Stand-in for JNA's kernel32.dll binding (com.sun.jna.platform.win32.Kernel32), which Linux lacks.
// A named event is a file named after the event in the system's temporary folder ($TMPDIR, else /tmp), which the
// processes that share the event see alike: it exists while the event is set.
package com.sun.jna.platform.win32;

import java.io.File;

public class Kernel32 {

    public static final Kernel32 INSTANCE = new Kernel32();

    private static final int WAIT_OBJECT_0 = 0x00000000;
    private static final int WAIT_TIMEOUT = 0x00000102;
    private static final int WAIT_FAILED = 0xFFFFFFFF;

    public int GetCurrentProcessId() {
        return (int) ProcessHandle.current().pid();
    }

    /** Security attributes and manual reset are not used (events stay set until closed); the event starts unset. */
    public WinNT.HANDLE CreateEvent(final Object securityAttributes, final boolean manualReset, final boolean initialState, final String name) {
        return new WinNT.HANDLE(new File(System.getenv().getOrDefault("TMPDIR", "/tmp"), name));
    }

    /** Waits for the event to be set. Answers WAIT_OBJECT_0, WAIT_TIMEOUT or WAIT_FAILED. */
    public int WaitForSingleObject(final WinNT.HANDLE handle, final int timeoutMs) {
        final long end = System.currentTimeMillis() + timeoutMs;
        while (!handle.eventFile.exists()) {
            if (System.currentTimeMillis() >= end) {
                return WAIT_TIMEOUT;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return WAIT_FAILED;
            }
        }
        return WAIT_OBJECT_0;
    }

    public boolean CloseHandle(final WinNT.HANDLE handle) {
        return handle.eventFile.delete();
    }
}

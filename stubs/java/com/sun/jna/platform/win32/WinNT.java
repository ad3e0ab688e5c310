// Stand-in for JNA's Windows NT types (com.sun.jna.platform.win32.WinNT): only the handle of a named event.
package com.sun.jna.platform.win32;

import java.io.File;

public interface WinNT {

    /** Handle of a named event, kept as a file named after the event in the temporary directory. */
    class HANDLE {
        /**
         * Unlike JNA's HANDLE, which wraps a native pointer, this one holds a file.
         */
        final File eventFile;

        HANDLE(final File eventFile) {
            this.eventFile = eventFile;
        }
    }
}

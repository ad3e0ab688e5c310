#!/bin/sh
# Stand-in for the device emulator program launched by PlatformGenericGen1.startEmulation.
# Args: <parentPid> <eventName> [more]. Sets the named event (a file named after it in $TMPDIR, else /tmp,
# as the Kernel32 stand-in keeps it) once ready, then runs until it is ended or its parent process is gone.
parent=$1
: > "${TMPDIR:-/tmp}/$2"
while kill -0 "$parent" 2>/dev/null; do
    sleep 1
done

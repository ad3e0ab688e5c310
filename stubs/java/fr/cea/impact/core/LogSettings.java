// Stand-in for the application core library's logger (fr.cea.impact.core.LogSettings).
package fr.cea.impact.core;

import java.util.HashSet;
import java.util.Set;

public final class LogSettings {

    public static final Chrono chrono = new Chrono();

    private static final Set<String> muted = new HashSet<>();

    private LogSettings() {
    }

    public static void printLn(final String message) {
        System.err.println(message);
    }

    /** Prints the name of the calling method. */
    public static void printLn() {
        final StackWalker.StackFrame caller = StackWalker.getInstance().walk(s -> s.skip(1).findFirst()).get();
        printLn("[" + caller.getClassName().substring(caller.getClassName().lastIndexOf('.') + 1) + "." + caller.getMethodName() + "]");
    }

    /** Prints the message of the given id once, until {@link #resetCond(String)}. */
    public static synchronized void printLnCond(final String id, final String message) {
        if (muted.add(id)) {
            printLn(message);
        }
    }

    public static void resetCond(final String id) {
        resetCond(id, true);
    }

    /** Sets whether the next printLnCond of the given id prints. */
    public static synchronized void resetCond(final String id, final boolean canPrint) {
        if (canPrint) {
            muted.remove(id);
        } else {
            muted.add(id);
        }
    }

    public static final class Chrono {
        private long startNs;
        private long stopNs;

        public void start() {
            startNs = System.nanoTime();
        }

        public void stop() {
            stopNs = System.nanoTime();
        }

        public String getDeltaMsStr(final String prefix) {
            return prefix + " " + String.format("%.3f", (stopNs - startNs) / 1e6) + " ms";
        }
    }
}

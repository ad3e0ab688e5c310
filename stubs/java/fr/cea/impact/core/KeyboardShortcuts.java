// Stand-in for the application core library's keyboard shortcut registry (fr.cea.impact.core.KeyboardShortcuts).
package fr.cea.impact.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyboardShortcuts {

    private record Shortcut(Runnable action, boolean logged) {
    }

    private static final Map<String, Shortcut> shortcuts = new LinkedHashMap<>();

    private KeyboardShortcuts() {
    }

    public static void addKeyboardShorcut(final String name, final boolean ctrl, final boolean alt, final boolean shift,
                                          final int keyCode, final Runnable action) {
        addKeyboardShorcut(name, ctrl, alt, shift, keyCode, action, false);
    }

    /** Registers (or replaces) the shortcut of that name; the keys are those of the device's keyboard. */
    public static synchronized void addKeyboardShorcut(final String name, final boolean ctrl, final boolean alt, final boolean shift,
                                                       final int keyCode, final Runnable action, final boolean logged) {
        shortcuts.put(name, new Shortcut(action, logged));
    }

    /** Runs the shortcut registered under that name, as a key press would; false when none is. */
    public static boolean fire(final String name) {
        final Shortcut shortcut;
        synchronized (KeyboardShortcuts.class) {
            shortcut = shortcuts.get(name);
        }
        if (shortcut == null) {
            return false;
        }
        if (shortcut.logged) {
            LogSettings.printLn("[Shortcut] " + name);
        }
        shortcut.action.run();
        return true;
    }
}

// Stand-in for the application core library's keyboard shortcut registry (fr.cea.impact.core.KeyboardShortcuts).
package fr.cea.impact.core;

import java.util.LinkedHashMap;
import java.util.Map;

public final class KeyboardShortcuts {

    private record Shortcut(boolean ctrl, boolean alt, boolean shift, int keyCode, Runnable action, boolean logged) {
        boolean sameKeys(final Shortcut o) {
            return ctrl == o.ctrl && alt == o.alt && shift == o.shift && keyCode == o.keyCode;
        }
    }

    private static final Map<String, Shortcut> shortcuts = new LinkedHashMap<>();

    private KeyboardShortcuts() {
    }

    public static void addKeyboardShorcut(final String name, final boolean ctrl, final boolean alt, final boolean shift,
                                          final int keyCode, final Runnable action) {
        addKeyboardShorcut(name, ctrl, alt, shift, keyCode, action, false);
    }

    /** Registers (or replaces) the shortcut of that name; a shortcut of another name on the same keys is removed. */
    public static synchronized void addKeyboardShorcut(final String name, final boolean ctrl, final boolean alt, final boolean shift,
                                                       final int keyCode, final Runnable action, final boolean logged) {
        final Shortcut shortcut = new Shortcut(ctrl, alt, shift, keyCode, action, logged);
        shortcuts.values().removeIf(shortcut::sameKeys);
        shortcuts.put(name, shortcut);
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

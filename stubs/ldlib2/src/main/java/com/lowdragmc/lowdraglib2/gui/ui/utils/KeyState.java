// Stand-in for LDLib2's KeyState: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.utils.Scope;
import java.util.function.IntPredicate;

/** Modifier key state, read from whatever key source is in scope; with none, no key is down. */
public final class KeyState {
    private static IntPredicate keys = key -> false;

    private KeyState() {
    }

    /** Reads keys from the given source until the returned scope closes. */
    public static Scope scoped(IntPredicate source) {
        IntPredicate before = keys;
        keys = source;
        return () -> keys = before;
    }

    // GLFW key codes of the left and right modifier keys.
    public static boolean isShiftDown() {
        return keys.test(340) || keys.test(344);
    }

    public static boolean isCtrlDown() {
        return keys.test(341) || keys.test(345);
    }

    public static boolean isAltDown() {
        return keys.test(342) || keys.test(346);
    }
}

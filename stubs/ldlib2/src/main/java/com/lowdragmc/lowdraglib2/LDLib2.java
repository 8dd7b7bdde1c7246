// Stand-in for LDLib2's main class: only the members this mod calls.
package com.lowdragmc.lowdraglib2;

public final class LDLib2 {
    private LDLib2() {
    }

    /** Whether this is a game client; the stand-in serves the client's UI, so always. */
    public static boolean isClient() {
        return true;
    }
}

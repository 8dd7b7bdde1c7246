// Stand-in for LDLib2's OsWindowManager: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.window;

public final class OsWindowManager {
    private OsWindowManager() {
    }

    /** Whether extra OS windows can be opened; the stand-in opens none. */
    public static boolean isAvailable() {
        return false;
    }
}

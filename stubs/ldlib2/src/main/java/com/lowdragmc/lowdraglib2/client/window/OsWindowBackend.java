// Stand-in for LDLib2's OsWindowBackend: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.window;

/** The graphics backend OS windows are created for. */
public class OsWindowBackend {
    private static final OsWindowBackend CURRENT = new OsWindowBackend();

    public static OsWindowBackend current() {
        return CURRENT;
    }

    public boolean isOpenGl() {
        return true;
    }
}

// Stand-in for LDLib2's StyleOrigin: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

public enum StyleOrigin {
    STYLESHEET, INLINE
}

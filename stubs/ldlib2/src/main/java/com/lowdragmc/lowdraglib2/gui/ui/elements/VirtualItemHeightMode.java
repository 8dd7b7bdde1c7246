// Stand-in for LDLib2's VirtualItemHeightMode: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

public enum VirtualItemHeightMode {
    FIXED, ESTIMATED
}

// Stand-in for LDLib2's Horizontal: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public enum Horizontal {
    LEFT, CENTER, RIGHT
}

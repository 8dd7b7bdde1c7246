// Stand-in for LDLib2's text Cursor: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

public record Cursor(int line, int column) {
}

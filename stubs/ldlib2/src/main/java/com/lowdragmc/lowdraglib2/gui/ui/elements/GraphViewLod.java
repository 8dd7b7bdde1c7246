// Stand-in for LDLib2's GraphViewLod: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

/** Level of detail of a graph view at its zoom: full, or blocks only when zoomed far out. */
public enum GraphViewLod {
    FULL, BLOCK
}

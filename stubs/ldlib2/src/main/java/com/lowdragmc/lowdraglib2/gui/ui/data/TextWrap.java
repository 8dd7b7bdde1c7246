// Stand-in for LDLib2's TextWrap: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.data;

/** What a text does past its box's width: nothing, wrap onto new lines, or hide the rest. */
public enum TextWrap {
    NONE, WRAP, HIDE
}

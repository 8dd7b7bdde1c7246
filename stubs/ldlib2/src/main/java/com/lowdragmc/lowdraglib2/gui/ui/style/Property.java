// Stand-in for LDLib2's style Property: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.style;

/** A named LSS property and the type of its values. */
public class Property<T> {
    public final String name;
    public final Class<T> type;

    public Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String name() {
        return name;
    }
}

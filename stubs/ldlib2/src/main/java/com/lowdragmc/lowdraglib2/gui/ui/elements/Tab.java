// Stand-in for LDLib2's Tab: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import org.jetbrains.annotations.Nullable;

/** One tab of a {@link TabView}. */
public class Tab extends Button {
    @Nullable private Runnable onTabSelected;

    public Tab setOnTabSelected(Runnable listener) {
        onTabSelected = listener;
        return this;
    }

    void selected() {
        if (onTabSelected != null) onTabSelected.run();
    }
}

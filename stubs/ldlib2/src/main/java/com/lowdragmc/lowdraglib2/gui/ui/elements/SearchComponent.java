// Stand-in for LDLib2's SearchComponent: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** A search field with a pop-up result list. */
public class SearchComponent<T> extends UIElement {
    private boolean open;

    public boolean isOpen() {
        return open;
    }

    public void show() {
        open = true;
    }

    public void hide() {
        open = false;
    }
}

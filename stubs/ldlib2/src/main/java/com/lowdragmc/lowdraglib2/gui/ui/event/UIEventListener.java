// Stand-in for LDLib2's UIEventListener: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.event;

@FunctionalInterface
public interface UIEventListener {
    void onUIEvent(UIEvent event);
}

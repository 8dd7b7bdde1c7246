// Stand-in for LDLib2's IModularUIHolder: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.holder;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import org.jetbrains.annotations.Nullable;

/** Something that shows a modular UI (a screen, a menu). */
public interface IModularUIHolder {
    @Nullable
    ModularUI getModularUI();

    default boolean hasModularUI() {
        return getModularUI() != null;
    }
}

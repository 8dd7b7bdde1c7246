// Stand-in for LDLib2's ModularUITooltipComponent: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.utils;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

/** A UI element shown inside a tooltip. */
public record ModularUITooltipComponent(UIElement element) {
}

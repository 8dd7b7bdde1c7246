// Stand-in for REI's Slot widget: shows one entry of a display.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.rei.api.common.entry.EntryStack;

import org.jetbrains.annotations.Nullable;

public abstract class Slot extends Widget {
    public abstract EntryStack<?> getCurrentEntry();

    public abstract boolean containsMouse(double mouseX, double mouseY);

    @Nullable
    public abstract Tooltip getCurrentTooltip(TooltipContext context);
}

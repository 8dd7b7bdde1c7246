// Stand-in for REI's Tooltip: lines of text and tooltip components.
package me.shedaniel.rei.api.client.gui.widgets;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.tooltip.TooltipComponent;

public interface Tooltip {
    List<Entry> entries();

    interface Entry {
        boolean isText();

        Component getAsText();

        TooltipComponent getAsTooltipComponent();
    }
}

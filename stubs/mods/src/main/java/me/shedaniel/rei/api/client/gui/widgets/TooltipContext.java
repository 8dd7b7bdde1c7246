// Stand-in for REI's TooltipContext: where a tooltip is asked for, with the game's tooltip context.
package me.shedaniel.rei.api.client.gui.widgets;

import me.shedaniel.math.Point;

import net.minecraft.world.item.Item;

public record TooltipContext(Point point, Item.TooltipContext vanillaContext) {
    public static TooltipContext of(Point point, Item.TooltipContext vanillaContext) {
        return new TooltipContext(point, vanillaContext);
    }
}

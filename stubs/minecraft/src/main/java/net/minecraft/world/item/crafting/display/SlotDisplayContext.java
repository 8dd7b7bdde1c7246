// Stand-in for Minecraft's SlotDisplayContext: what a slot display may read (the level).
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;

public record SlotDisplayContext(Level level) {
    public static SlotDisplayContext fromLevel(Level level) { return new SlotDisplayContext(level); }
}

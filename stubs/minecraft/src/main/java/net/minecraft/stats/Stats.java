// Stand-in for Minecraft's Stats: the stat families this mod reads.
package net.minecraft.stats;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>(StatFormatter.DEFAULT);
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>(StatFormatter.DEFAULT);
    public static final StatType<Item> ITEM_USED = new StatType<>(StatFormatter.DEFAULT);

    private Stats() {}
}

// Stand-in for Minecraft's Stats: the stat families this mod reads, and the custom stats registered by id.
package net.minecraft.stats;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;

public final class Stats {
    public static final StatType<Identifier> CUSTOM = new StatType<>(StatFormatter.DEFAULT);
    public static final StatType<Item> ITEM_CRAFTED = new StatType<>(StatFormatter.DEFAULT);
    public static final StatType<Item> ITEM_USED = new StatType<>(StatFormatter.DEFAULT);
    public static final Identifier JUMP = makeCustomStat("jump");

    private Stats() {}

    private static Identifier makeCustomStat(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.CUSTOM_STAT, id, id);
    }
}

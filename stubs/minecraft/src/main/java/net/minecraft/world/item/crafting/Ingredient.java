// Stand-in for Minecraft's Ingredient: the items that fit one slot.
package net.minecraft.world.item.crafting;

import net.minecraft.core.Holder;
import net.minecraft.world.item.Item;

import java.util.List;
import java.util.stream.Stream;

public record Ingredient(List<Holder<Item>> values) {
    public Stream<Holder<Item>> items() { return values.stream(); }
}

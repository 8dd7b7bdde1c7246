// Stand-in for Fabric API's ItemApiLookup: one named item API with its providers by item.
package net.fabricmc.fabric.api.lookup.v1.item;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiFunction;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

import org.jetbrains.annotations.Nullable;

public final class ItemApiLookup<A, C> {
    private final Map<Item, BiFunction<ItemStack, C, A>> providers = new HashMap<>();

    private ItemApiLookup() {}

    /**
     * This stub makes a new lookup on each call; Fabric API keeps one per id.
     */
    public static <A, C> ItemApiLookup<A, C> get(Identifier id, Class<A> apiClass, Class<C> contextClass) {
        return new ItemApiLookup<>();
    }

    public void registerForItems(BiFunction<ItemStack, C, A> provider, ItemLike... items) {
        for (ItemLike item : items) providers.put(item.asItem(), provider);
    }

    /** Null for items nobody registered a provider for. */
    public @Nullable A find(ItemStack stack, C context) {
        BiFunction<ItemStack, C, A> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.apply(stack, context);
    }
}

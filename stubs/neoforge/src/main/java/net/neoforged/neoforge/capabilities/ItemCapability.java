// Stand-in for NeoForge's ItemCapability: one named item capability with its providers by item.
package net.neoforged.neoforge.capabilities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ItemCapability<T, C> {
    private final Identifier name;
    private final Map<Item, ICapabilityProvider<ItemStack, C, T>> providers = new HashMap<>();

    private ItemCapability(Identifier name) {
        this.name = name;
    }

    /**
     * Each call makes a new capability with its own providers, whereas NeoForge hands back the one
     * already made for that name, type and context.
     */
    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        return new ItemCapability<>(name);
    }

    public Identifier name() {
        return name;
    }

    void register(Item item, ICapabilityProvider<ItemStack, C, T> provider) {
        providers.put(item, provider);
    }

    /** Null for items nobody registered a provider for. */
    public @Nullable T getCapability(ItemStack stack, C context) {
        ICapabilityProvider<ItemStack, C, T> provider = providers.get(stack.getItem());
        return provider == null ? null : provider.getCapability(stack, context);
    }
}

// Stand-in for Fabric API's ContainerItemContext: the stack an item API is asked about, fixed or in a player's slot.
package net.fabricmc.fabric.api.transfer.v1.context;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ContainerItemContext {
    private final Supplier<ItemStack> stack;

    private ContainerItemContext(Supplier<ItemStack> stack) {
        this.stack = stack;
    }

    /** A stack that cannot change, so a read moves nothing. */
    public static ContainerItemContext withConstant(ItemStack stack) {
        ItemStack copy = stack.copy();
        return new ContainerItemContext(() -> copy);
    }

    /** Reads the slot afresh on each query, so it sees what an earlier drain left there. */
    public static ContainerItemContext ofPlayerSlot(Player player, SingleSlotStorage<ItemVariant> slot) {
        return new ContainerItemContext(() -> slot.getResource().toStack((int) slot.getAmount()));
    }

    public <A> @Nullable A find(ItemApiLookup<A, ContainerItemContext> lookup) {
        ItemStack current = stack.get();
        return current.isEmpty() ? null : lookup.find(current, this);
    }
}

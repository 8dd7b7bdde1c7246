// Stand-in for Fabric API's ContainerItemContext: the stack an item API is asked about, fixed or in a player's slot,
// and the exchange of that stack for another item.
package net.fabricmc.fabric.api.transfer.v1.context;

import java.util.function.Supplier;

import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

public final class ContainerItemContext {
    private final Supplier<ItemStack> stack;
    // The player's slot, or null for a constant stack.
    private final @Nullable SingleSlotStorage<ItemVariant> slot;

    private ContainerItemContext(Supplier<ItemStack> stack, @Nullable SingleSlotStorage<ItemVariant> slot) {
        this.stack = stack;
        this.slot = slot;
    }

    /** A stack that cannot change: every exchange goes through and the stack stays as it was. */
    public static ContainerItemContext withConstant(ItemStack stack) {
        ItemStack copy = stack.copy();
        return new ContainerItemContext(() -> copy, null);
    }

    /** Reads the slot afresh on each query, so it sees what an earlier drain left there. */
    public static ContainerItemContext ofPlayerSlot(Player player, SingleSlotStorage<ItemVariant> slot) {
        return new ContainerItemContext(() -> slot.getResource().toStack((int) slot.getAmount()), slot);
    }

    /**
     * Swaps items of the stack for the new item within the transaction; how many were swapped. A player's slot swaps
     * its one item (there is no room elsewhere for the new item when the slot holds more).
     */
    public long exchange(ItemVariant newVariant, long maxAmount, TransactionContext transaction) {
        if (slot == null) return maxAmount;
        // Fabric API swaps up to maxAmount and puts extra new items elsewhere in the inventory;
        // this stub swaps only a lone item.
        if (maxAmount < 1 || slot.getAmount() != 1) return 0;
        slot.extract(slot.getResource(), 1, transaction);
        return slot.insert(newVariant, 1, transaction);
    }

    public <A> @Nullable A find(ItemApiLookup<A, ContainerItemContext> lookup) {
        ItemStack current = stack.get();
        return current.isEmpty() ? null : lookup.find(current, this);
    }
}

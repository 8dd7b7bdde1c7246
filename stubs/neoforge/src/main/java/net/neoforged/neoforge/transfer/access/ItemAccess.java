// Stand-in for NeoForge's ItemAccess: the item in a stack or a player's slot, asked for its item capabilities.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jetbrains.annotations.Nullable;

public final class ItemAccess {
    private final @Nullable ItemStack stack;
    private final @Nullable Player player;
    private final int slot;
    private final boolean one;
    // Puts the slot back as it was when a transaction that exchanged it aborts.
    private final SnapshotJournal<ItemStack> journal = new SnapshotJournal<>() {
        @Override protected ItemStack createSnapshot() { return player.getInventory().getItem(slot).copy(); }
        @Override protected void revertToSnapshot(ItemStack snapshot) { player.getInventory().setItem(slot, snapshot); }
    };

    private ItemAccess(@Nullable ItemStack stack, @Nullable Player player, int slot, boolean one) {
        this.stack = stack;
        this.player = player;
        this.slot = slot;
        this.one = one;
    }

    public static ItemAccess forStack(ItemStack stack) {
        return new ItemAccess(stack, null, 0, false);
    }

    /** Reads the slot afresh on each query, so it sees what an earlier drain left there. */
    public static ItemAccess forPlayerSlot(Player player, int slot) {
        return new ItemAccess(null, player, slot, false);
    }

    /** Acts on one item of the stack at a time. */
    public ItemAccess oneByOne() {
        return new ItemAccess(stack, player, slot, true);
    }

    private ItemStack current() {
        ItemStack current = player == null ? stack : player.getInventory().getItem(slot);
        return one ? current.copyWithCount(1) : current;
    }

    public ItemResource getResource() {
        return ItemResource.of(current());
    }

    /**
     * Swaps {@code amount} items for as many of {@code resource}, as a filled container becomes an empty
     * one; how many were swapped. Only a player slot holding exactly that many items is swapped here.
     */
    public int exchange(ItemResource resource, int amount, TransactionContext transaction) {
        if (player == null || player.getInventory().getItem(slot).getCount() != amount) return 0;
        journal.updateSnapshots(transaction);
        player.getInventory().setItem(slot, resource.toStack(amount));
        return amount;
    }

    public <T> @Nullable T getCapability(ItemCapability<T, ItemAccess> capability) {
        ItemStack current = current();
        return current.isEmpty() ? null : capability.getCapability(current, this);
    }
}

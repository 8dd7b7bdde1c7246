// Stand-in for Fabric API's PlayerInventoryStorage: a player's inventory as slot storages.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class PlayerInventoryStorage {
    private final Player player;

    private PlayerInventoryStorage(Player player) {
        this.player = player;
    }

    public static PlayerInventoryStorage of(Player player) {
        return new PlayerInventoryStorage(player);
    }

    /**
     * A new slot view is made on every call; Fabric hands out the same slot storage for a slot
     * each time.
     */
    public SingleSlotStorage<ItemVariant> getSlot(int slot) {
        return new Slot(player, slot);
    }

    // The live slot: items move in and out of it at once, and its former stack comes back if the transaction aborts.
    private record Slot(Player player, int slot) implements SingleSlotStorage<ItemVariant> {
        private ItemStack stack() {
            return player.getInventory().getItem(slot);
        }

        private void set(ItemStack stack, TransactionContext transaction) {
            ItemStack former = stack().copy();
            transaction.addCloseCallback((_, result) -> {
                if (result.wasAborted()) player.getInventory().setItem(slot, former);
            });
            player.getInventory().setItem(slot, stack);
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            // This stub does not check for a blank resource or a negative amount, unlike Fabric's
            // slot storages, which throw IllegalArgumentException for either.
            ItemStack current = stack();
            if (!current.isEmpty() && !resource.equals(getResource())) return 0;
            int room = (current.isEmpty() ? resource.toStack(1) : current).getMaxStackSize() - current.getCount();
            int inserted = (int) Math.min(maxAmount, room);
            if (inserted > 0) set(resource.toStack(current.getCount() + inserted), transaction);
            return inserted;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            ItemStack current = stack();
            if (current.isEmpty() || !resource.equals(getResource())) return 0;
            int extracted = (int) Math.min(maxAmount, current.getCount());
            set(current.copyWithCount(current.getCount() - extracted), transaction);
            return extracted;
        }

        @Override
        public boolean isResourceBlank() {
            return stack().isEmpty();
        }

        @Override
        public ItemVariant getResource() {
            return ItemVariant.of(stack());
        }

        @Override
        public long getAmount() {
            return stack().getCount();
        }

        @Override
        public long getCapacity() {
            return stack().getMaxStackSize();
        }
    }
}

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

    public SingleSlotStorage<ItemVariant> getSlot(int slot) {
        return new Slot(player, slot);
    }

    // Reads the live slot. Items are only read through it here: no provider in this build exchanges the container
    // item in a slot, so moving items in or out is refused.
    private record Slot(Player player, int slot) implements SingleSlotStorage<ItemVariant> {
        private ItemStack stack() {
            return player.getInventory().getItem(slot);
        }

        @Override
        public long insert(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            return 0;
        }

        @Override
        public long extract(ItemVariant resource, long maxAmount, TransactionContext transaction) {
            return 0;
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

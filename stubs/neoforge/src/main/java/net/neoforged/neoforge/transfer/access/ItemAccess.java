// Stand-in for NeoForge's ItemAccess: the item in a stack or a player's slot, asked for its item capabilities.
package net.neoforged.neoforge.transfer.access;

import java.util.function.Supplier;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;

import org.jetbrains.annotations.Nullable;

public final class ItemAccess {
    private final Supplier<ItemStack> stack;

    private ItemAccess(Supplier<ItemStack> stack) {
        this.stack = stack;
    }

    public static ItemAccess forStack(ItemStack stack) {
        return new ItemAccess(() -> stack);
    }

    /** Reads the slot afresh on each query, so it sees what an earlier drain left there. */
    public static ItemAccess forPlayerSlot(Player player, int slot) {
        return new ItemAccess(() -> player.getInventory().getItem(slot));
    }

    /** Acts on one item of the stack at a time. */
    public ItemAccess oneByOne() {
        return new ItemAccess(() -> stack.get().copyWithCount(1));
    }

    public <T> @Nullable T getCapability(ItemCapability<T, ItemAccess> capability) {
        ItemStack current = stack.get();
        return current.isEmpty() ? null : capability.getCapability(current, this);
    }
}

// Stand-in for AE2's InternalInventory: a machine's own slots.
package appeng.api.inventories;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface InternalInventory {
    /** Puts the stack in the slot without the machine's checks. */
    void setItemDirect(int slot, ItemStack stack);
}

// Stand-in for Fabric API's creative tab output: the stacks a creative tab shows, in order.
package net.fabricmc.fabric.api.creativetab.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class FabricCreativeModeTabOutput {
    private final List<ItemStack> entries;

    public FabricCreativeModeTabOutput(List<ItemStack> entries) {
        this.entries = entries;
    }

    public void accept(ItemLike item) {
        entries.add(new ItemStack(item));
    }

    /** Right after the first stack of that item, or at the end when the tab has none. */
    public void insertAfter(ItemLike after, ItemLike... items) {
        int index = entries.size();
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).is(after.asItem())) {
                index = i + 1;
                break;
            }
        }
        for (ItemLike item : items) entries.add(index++, new ItemStack(item));
    }

    public List<ItemStack> entries() {
        return entries;
    }
}

package dev.pellatec.embersquesting.quest;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public final class IconCycle {

    private IconCycle() {}

    /**
     * The catalogued stacks that carry components, to cycle through for a bare icon; empty when the
     * icon is empty, has components of its own, or appears in the catalog as it is.
     */
    public static List<ItemStack> frames(ItemStack bare, List<ItemStack> catalog) {
        // Cycling applies only to a plain icon whose exact stack is absent from the catalog.
        if (bare.isEmpty()
                || !bare.getComponentsPatch().isEmpty()
                || catalog.stream().anyMatch(s -> ItemStack.isSameItemSameComponents(s, bare))) {
            return List.of();
        }
        return catalog.stream()
                .filter(s -> !s.getComponentsPatch().isEmpty())
                .toList();
    }
}

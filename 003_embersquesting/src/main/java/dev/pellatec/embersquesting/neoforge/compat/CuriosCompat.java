/*
 * Puts two Curios-backed lambdas into static fields on Hooks. One reports whether a player has a
 * curio matching the given test equipped. The other returns the item stacks held in one named
 * curio slot. Both give false or an empty list when the player has no Curios inventory.
 */
package dev.pellatec.embersquesting.neoforge.compat;

import dev.pellatec.embersquesting.server.compat.Hooks;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Wires the Curios equipment check and slot contents into {@link Hooks}. Touched only behind a {@code curios} mod check in {@link Compats}.
 */
public final class CuriosCompat {

    private CuriosCompat() {}

    public static void install() {
        Hooks.curiosMatch = (player, match) -> CuriosApi.getCuriosInventory(player)
            .map(inventory -> inventory.isEquipped(match))
            .orElse(false);
        // A slot name the inventory lacks makes flatMap empty, so the result is the same empty
        // list as for a missing inventory.
        Hooks.curiosSlot = (player, slot) -> CuriosApi.getCuriosInventory(player)
            .flatMap(inventory -> inventory.getStacksHandler(slot))
            .map(handler -> stacks(handler.getStacks()))
            .orElse(List.of());
    }

    /**
     * Adds every slot's stack from index 0 up to getSlots() minus one, so a list position equals
     * its slot index.
     */
    private static List<ItemStack> stacks(IDynamicStackHandler handler) {
        List<ItemStack> out = new ArrayList<>();
        for (int i = 0; i < handler.getSlots(); i++) {
            out.add(handler.getStackInSlot(i));
        }
        return out;
    }
}

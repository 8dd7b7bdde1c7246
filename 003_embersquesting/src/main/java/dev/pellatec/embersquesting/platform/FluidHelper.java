/*
 * Declares loader-supplied fluid queries: how much matching fluid an item stack holds, and
 * draining matching fluid from a server player up to an amount.
 */
package dev.pellatec.embersquesting.platform;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

public interface FluidHelper {
    static FluidHelper getInstance() {
        return FluidHelperImpl.INSTANCE;
    }

    long fluidAmount(ItemStack stack, Predicate<Fluid> filter);

    long drainFluid(ServerPlayer player, Predicate<Fluid> filter, long amount);
}

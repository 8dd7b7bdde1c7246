package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.platform.FluidHelper;

import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.PlayerInventoryStorage;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.StorageView;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;

/**
 * Fluid Transfer on Fabric: containers are read and drained in droplets, and amounts are reported in millibuckets.
 */
public class FabricFluidHelper implements FluidHelper {
    /**
     * Fabric uses 81,000 droplets per bucket, so 81 make one millibucket.
     */
    private static final long DROPLETS_PER_MB = 81L;

    /** Every stack a player can be asked for a fluid through: their inventory, then the off hand. */
    private static final int[] SLOTS = IntStream.concat(
            IntStream.range(0, 36), IntStream.of(40)).toArray();

    @Override
    public long fluidAmount(ItemStack stack, Predicate<Fluid> fluid) {
        // A read needs no transaction: nothing is moved
        var context = ContainerItemContext.withConstant(stack);
        var storage = context.find(FluidStorage.ITEM);
        if (storage == null) {
            return 0;
        }
        long droplets = 0;
        for (StorageView<FluidVariant> view : storage) {
            if (!view.isResourceBlank() && fluid.test(view.getResource().getFluid())) {
                droplets += view.getAmount();
            }
        }
        // The amount is multiplied by the stack size
        return droplets / DROPLETS_PER_MB * stack.getCount();
    }

    @Override
    public long drainFluid(ServerPlayer player, Predicate<Fluid> fluid, long amount) {
        var inventory = PlayerInventoryStorage.of(player);
        long drained = 0;
        for (int i = 0; i < SLOTS.length && drained < amount; i++) {
            var context = ContainerItemContext.ofPlayerSlot(player, inventory.getSlot(SLOTS[i]));
            // Container by container until needs are met, or nothing here holds the fluid
            while (drained < amount) {
                var storage = context.find(FluidStorage.ITEM);
                // The request is converted to droplets and the result back to millibuckets,
                // rounding down; a leftover under 81 droplets counts as 0 and ends the loop for
                // this slot.
                long got = storage == null ? 0 : drain(storage, fluid, (amount - drained) * DROPLETS_PER_MB)
                        / DROPLETS_PER_MB;
                if (got == 0) {
                    break;
                }
                drained += got;
            }
        }
        return drained;
    }

    /**
     * Takes up to `requested` droplets. A container that gives nothing for a partial request but holds at least
     * `requested` is emptied whole, and at most `requested` is reported.
     */
    private static long drain(Storage<FluidVariant> storage, Predicate<Fluid> fluid, long requested) {
        long got = drain(storage, fluid, requested, true);
        // The dry run asks for Long.MAX_VALUE without committing, to see how much the container
        // holds.
        if (got <= 0 && drain(storage, fluid, Long.MAX_VALUE, false) >= requested) {
            return Math.min(drain(storage, fluid, Long.MAX_VALUE, true), requested);
        }
        return got;
    }

    private static long drain(Storage<FluidVariant> storage, Predicate<Fluid> fluid, long requested, boolean commit) {
        long total = 0;
        try (var transaction = Transaction.openOuter()) {
            for (StorageView<FluidVariant> view : storage) {
                // Skips views once the request is met, and skips empty views or fluids that do not
                // match.
                if (total >= requested || view.isResourceBlank() || !fluid.test(view.getResource().getFluid())) {
                    continue;
                }
                total += view.extract(view.getResource(), requested - total, transaction);
            }
            // Without a commit, closing the transaction rolls back every extraction, which makes
            // this a dry run.
            if (commit) {
                transaction.commit();
            }
        }
        return total;
    }
}

/*
 * Measures and drains fluid held in item containers. fluidAmount sums the matching fluid in a
 * single stack. drainFluid walks the player's inventory slots and keeps pulling from each one
 * until the requested amount is reached. Each pull first tries a partial extraction and then falls
 * back to taking a container's whole contents.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.platform.FluidHelper;

import java.util.function.Predicate;
import java.util.stream.IntStream;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * NeoForge fluid lookup and extraction through the transfer API. Stacks are probed as a single-item
 * copy and the amount scaled by the stack size; extraction runs inside root transactions.
 */
public class NeoForgeFluidHelper implements FluidHelper {

    /**
     * These are slots 0 to 35 and slot 40, 37 in all: the main inventory and hotbar plus the
     * offhand, which leaves out the armor slots 36 to 39.
     */
    private static final int[] SLOTS = IntStream.concat(IntStream.range(0, 36), IntStream.of(40)).toArray();

    @Override
    public long fluidAmount(ItemStack stack, Predicate<Fluid> matches) {
        ResourceHandler<FluidResource> handler = ItemAccess.forStack(stack.copyWithCount(1))
                .getCapability(Capabilities.Fluid.ITEM);
        if (handler == null)
            return 0;

        long total = 0;
        for (int slot = 0; slot < handler.size(); slot++) {
            FluidResource resource = handler.getResource(slot);
            if (!resource.isEmpty() && matches.test(resource.getFluid()))
                total += handler.getAmountAsLong(slot);
        }
        // For example, a stack of 3 containers that each report 1000 of matching fluid returns
        // 3000.
        return total * stack.getCount();
    }

    @Override
    public long drainFluid(ServerPlayer player, Predicate<Fluid> matches, long amount) {
        long drained = 0;
        // drained never passes amount, because each pull asks for at most amount - drained, and
        // the fallback also caps its result at that value.
        for (int slot = 0; slot < SLOTS.length && drained < amount; slot++) {
            // oneByOne exposes one item of the slot's stack at a time, so the inner loop keeps
            // draining the same slot until a pass yields nothing.
            ItemAccess access = ItemAccess.forPlayerSlot(player, SLOTS[slot]).oneByOne();
            while (drained < amount) {
                // The capability is looked up again on every pass because a pass can change the
                // item in the slot.
                ResourceHandler<FluidResource> handler = access.getCapability(Capabilities.Fluid.ITEM);
                long got = handler == null ? 0 : drain(handler, matches, amount - drained);
                if (got == 0)
                    break;
                drained += got;
            }
        }
        return drained;
    }

    private static long drain(ResourceHandler<FluidResource> handler, Predicate<Fluid> matches, long left) {
        long got = drain(handler, matches, left, true);
        // Example: with left 250 and a container of 1000 that refuses partial extraction, the
        // first pass yields 0. The simulation then reports 1000, which is not below 250, so the
        // whole 1000 is taken and 250 is reported. If the simulation reports less than left, 0 is
        // returned.
        if (got > 0 || drain(handler, matches, Integer.MAX_VALUE, false) < left)
            return got;
        // Containers that only give up their whole contents are drained entirely when they hold enough
        return Math.min(drain(handler, matches, Integer.MAX_VALUE, true), left);
    }

    private static long drain(ResourceHandler<FluidResource> handler, Predicate<Fluid> matches, long left,
                              boolean commit) {
        long total = 0;
        // Each call opens its own root transaction, and closing it without commit rolls it back,
        // which makes commit false a pure simulation.
        try (Transaction tx = Transaction.openRoot()) {
            for (int slot = 0; slot < handler.size() && total < left; slot++) {
                FluidResource resource = handler.getResource(slot);
                // The request is capped at Integer.MAX_VALUE because extract takes an int amount.
                if (!resource.isEmpty() && matches.test(resource.getFluid()))
                    total += handler.extract(slot, resource, (int) Math.min(left - total, Integer.MAX_VALUE), tx);
            }
            if (commit)
                tx.commit();
        }
        return total;
    }
}

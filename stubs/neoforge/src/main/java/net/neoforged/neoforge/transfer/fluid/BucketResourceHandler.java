// Stand-in for NeoForge's BucketResourceHandler: a filled bucket's fluid, drained only whole, which leaves an empty bucket.
package net.neoforged.neoforge.transfer.fluid;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public class BucketResourceHandler implements ResourceHandler<FluidResource> {
    private static final int BUCKET = 1000;
    private final ItemAccess access;

    public BucketResourceHandler(ItemAccess access) {
        this.access = access;
    }

    @Override public int size() { return 1; }

    @Override
    public FluidResource getResource(int index) {
        ItemStack held = access.getResource().toStack(1);
        return BuiltInRegistries.FLUID.stream().filter(fluid -> fluid != Fluids.EMPTY && held.is(fluid.getBucket()))
                .findFirst().map(FluidResource::of).orElse(FluidResource.EMPTY);
    }

    @Override public long getAmountAsLong(int index) { return getResource(index).isEmpty() ? 0 : BUCKET; }
    @Override public long getCapacityAsLong(int index, FluidResource resource) { return BUCKET; }
    @Override public boolean isValid(int index, FluidResource resource) { return true; }

    // Only filled buckets carry this handler here, so nothing fills one.
    @Override public int insert(int index, FluidResource resource, int amount, TransactionContext transaction) { return 0; }

    @Override
    public int extract(int index, FluidResource resource, int amount, TransactionContext transaction) {
        if (amount < BUCKET || resource.isEmpty() || !resource.equals(getResource(index))) return 0;
        return access.exchange(ItemResource.of(new ItemStack(Items.BUCKET)), 1, transaction) == 1 ? BUCKET : 0;
    }
}

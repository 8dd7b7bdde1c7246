// Stand-in for Fabric API's FluidStorage: fluid storage lookups for blocks and for container items, with Fabric API's
// own provider for filled buckets.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.fabricmc.fabric.api.transfer.v1.storage.base.SingleSlotStorage;
import net.fabricmc.fabric.api.transfer.v1.transaction.TransactionContext;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluid;

public final class FluidStorage {
    private FluidStorage() {}

    public static final BlockApiLookup<Storage<FluidVariant>, Direction> SIDED =
            BlockApiLookup.get(Identifier.fromNamespaceAndPath("fabric", "sided_fluid_storage"), storage(), Direction.class);
    public static final ItemApiLookup<Storage<FluidVariant>, ContainerItemContext> ITEM =
            ItemApiLookup.get(Identifier.fromNamespaceAndPath("fabric", "item_fluid_storage"), storage(),
                    ContainerItemContext.class);

    // Fabric API's own provider, registered as the class loads: the fluid in each filled bucket.
    static {
        // Only filled buckets get a provider here; Fabric API also gives the empty bucket one that
        // fills from a fluid.
        BuiltInRegistries.FLUID.stream().filter(fluid -> fluid.getBucket() != Items.AIR)
                .forEach(fluid -> ITEM.registerForItems((stack, context) -> new Bucket(fluid, context), fluid.getBucket()));
    }

    @SuppressWarnings("unchecked")
    private static Class<Storage<FluidVariant>> storage() {
        return (Class<Storage<FluidVariant>>) (Class<?>) Storage.class;
    }

    // One bucket (81,000 droplets) of the fluid: it takes nothing in, and gives only the whole bucket, by exchanging
    // the item in its context for an empty bucket.
    private record Bucket(Fluid fluid, ContainerItemContext context) implements SingleSlotStorage<FluidVariant> {
        @Override
        public long insert(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            return 0;
        }

        @Override
        public long extract(FluidVariant resource, long maxAmount, TransactionContext transaction) {
            if (!resource.isOf(fluid) || maxAmount < 81_000) return 0;
            return context.exchange(ItemVariant.of(new ItemStack(Items.BUCKET)), 1, transaction) == 1 ? 81_000 : 0;
        }

        @Override
        public boolean isResourceBlank() {
            return false;
        }

        @Override
        public FluidVariant getResource() {
            return FluidVariant.of(fluid);
        }

        @Override
        public long getAmount() {
            return 81_000;
        }

        @Override
        public long getCapacity() {
            return 81_000;
        }
    }
}

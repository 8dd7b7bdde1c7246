// Stand-in for Fabric API's FluidStorage: fluid storage lookups for blocks and for container items.
package net.fabricmc.fabric.api.transfer.v1.fluid;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.lookup.v1.item.ItemApiLookup;
import net.fabricmc.fabric.api.transfer.v1.context.ContainerItemContext;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class FluidStorage {
    private FluidStorage() {}

    public static final BlockApiLookup<Storage<FluidVariant>, Direction> SIDED =
            BlockApiLookup.get(Identifier.fromNamespaceAndPath("fabric", "sided_fluid_storage"), storage(), Direction.class);
    public static final ItemApiLookup<Storage<FluidVariant>, ContainerItemContext> ITEM =
            ItemApiLookup.get(Identifier.fromNamespaceAndPath("fabric", "item_fluid_storage"), storage(),
                    ContainerItemContext.class);

    @SuppressWarnings("unchecked")
    private static Class<Storage<FluidVariant>> storage() {
        return (Class<Storage<FluidVariant>>) (Class<?>) Storage.class;
    }
}

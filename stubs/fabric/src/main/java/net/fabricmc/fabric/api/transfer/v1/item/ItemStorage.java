// Stand-in for Fabric API's ItemStorage: the item storage lookup for blocks.
package net.fabricmc.fabric.api.transfer.v1.item;

import net.fabricmc.fabric.api.lookup.v1.block.BlockApiLookup;
import net.fabricmc.fabric.api.transfer.v1.storage.Storage;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;

public final class ItemStorage {
    private ItemStorage() {}

    public static final BlockApiLookup<Storage<ItemVariant>, Direction> SIDED =
            BlockApiLookup.get(Identifier.fromNamespaceAndPath("fabric", "sided_item_storage"), storage(), Direction.class);

    @SuppressWarnings("unchecked")
    private static Class<Storage<ItemVariant>> storage() {
        return (Class<Storage<ItemVariant>>) (Class<?>) Storage.class;
    }
}

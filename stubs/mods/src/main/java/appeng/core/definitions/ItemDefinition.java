// Stand-in for AE2's ItemDefinition: one of AE2's items, by id.
package appeng.core.definitions;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;

public class ItemDefinition<T extends Item> implements ItemLike {
    private final Identifier id;

    ItemDefinition(String path) {
        this.id = Identifier.fromNamespaceAndPath("ae2", path);
    }

    @Override
    @SuppressWarnings("unchecked")
    public T asItem() {
        // Unregistered ids give air here; AE2's definition holds its own item.
        return (T) BuiltInRegistries.ITEM.getValue(id);
    }
}

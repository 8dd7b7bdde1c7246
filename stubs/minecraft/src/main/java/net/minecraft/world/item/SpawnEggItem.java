// Stand-in for Minecraft's SpawnEggItem: finds an entity type's spawn egg.
package net.minecraft.world.item;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;

import java.util.Optional;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) { super(properties); }

    /** The "<entity>_spawn_egg" item of the type's namespace, when one is registered. */
    public static Optional<Holder<Item>> byId(EntityType<?> type) {
        Identifier id = EntityType.getKey(type);
        return BuiltInRegistries.ITEM.get(id.withSuffix("_spawn_egg")).map(h -> (Holder<Item>) h);
    }
}

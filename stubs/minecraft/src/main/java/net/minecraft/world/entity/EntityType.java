// Stand-in for Minecraft's EntityType: a kind of entity, its factory, category and size.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;

import java.util.Optional;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final MobCategory category;
    private final EntityDimensions dimensions;

    public EntityType(EntityFactory<T> factory, MobCategory category, float width, float height) {
        this.factory = factory;
        this.category = category;
        this.dimensions = new EntityDimensions(width, height);
    }

    public static Identifier getKey(EntityType<?> type) { return BuiltInRegistries.ENTITY_TYPE.getKey(type); }

    /** Builds an entity of the type named by the saved data's "id", then loads the rest into it. */
    public static Optional<Entity> create(ValueInput input, Level level, EntitySpawnRequest request) {
        return input.getString("id").map(Identifier::tryParse).flatMap(BuiltInRegistries.ENTITY_TYPE::getOptional)
                .map(type -> type.create(level, request)).map(entity -> {
                    entity.load(input);
                    return entity;
                });
    }

    /**
     * The request is ignored. Minecraft returns null when the type's required features are
     * disabled in the level; here null comes only from a missing factory.
     */
    public T create(Level level, EntitySpawnRequest request) { return factory == null ? null : factory.create(this, level); }
    public T create(Level level, EntitySpawnReason reason) { return create(level, new EntitySpawnRequest(reason, false)); }

    public net.minecraft.core.Holder<EntityType<?>> builtInRegistryHolder() { return BuiltInRegistries.ENTITY_TYPE.wrapAsHolder(this); }
    public MobCategory getCategory() { return category; }
    public EntityDimensions getDimensions() { return dimensions; }
    public float getWidth() { return dimensions.width(); }
    public float getHeight() { return dimensions.height(); }
    public String getDescriptionId() { return getKey(this).toLanguageKey("entity"); }
    public Component getDescription() { return Component.translatable(getDescriptionId()); }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}

// Stand-in for Minecraft's DefaultedMappedRegistry: unknown ids read as the default entry (air, pig, empty...).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/**
 * getId is not overridden, so an unregistered value gives -1, unlike the game, which returns the
 * default entry's id.
 */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T getValue(Identifier id) {
        T value = super.getValue(id);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public T getValue(ResourceKey<T> key) {
        T value = super.getValue(key);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? super.getValue(defaultKey) : value;
    }
}

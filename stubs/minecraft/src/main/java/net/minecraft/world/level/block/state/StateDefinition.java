// Stand-in for Minecraft's StateDefinition: a block's properties and its interned states, one per value combination.
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.state.properties.Property;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.properties = properties;
        this.factory = factory;
    }

    /**
     * Properties come back in the order they were added, unlike Minecraft, which sorts them by
     * name.
     */
    public Collection<Property<?>> getProperties() { return properties.values(); }
    public Property<?> getProperty(String name) { return properties.get(name); }

    /** The state with each property at its first value. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties.values()) values.put(p, p.getPossibleValues().getFirst());
        return state(values);
    }

    /** The one state for these values, made on first use so that equal states are the same object. */
    public S state(Map<Property<?>, Comparable<?>> values) {
        S found = states.get(values);
        if (found == null) {
            Map<Property<?>, Comparable<?>> key = java.util.Collections.unmodifiableMap(new LinkedHashMap<>(values));
            found = factory.apply(owner, key);
            states.put(key, found);
        }
        return found;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... add) {
            // A second property with the same name replaces the first here, unlike Minecraft,
            // whose builder throws IllegalArgumentException for a duplicate name.
            for (Property<?> p : add) properties.put(p.getName(), p);
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}

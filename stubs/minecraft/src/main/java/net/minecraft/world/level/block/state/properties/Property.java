// Stand-in for Minecraft's block state Property: a named, finite set of values.
package net.minecraft.world.level.block.state.properties;

import java.util.List;
import java.util.Optional;

public abstract class Property<T extends Comparable<T>> {
    private final String name;

    protected Property(String name) { this.name = name; }

    public String getName() { return name; }
    public abstract List<T> getPossibleValues();
    public abstract String getName(T value);

    public Optional<T> getValue(String name) {
        return getPossibleValues().stream().filter(v -> getName(v).equals(name)).findFirst();
    }

    /**
     * Only the name is printed here, whereas Minecraft also prints the value class and the values.
     */
    @Override public String toString() { return name; }

    public record Value<T extends Comparable<T>>(Property<T> property, T value) {
        public String valueName() { return property.getName(value); }
    }
}

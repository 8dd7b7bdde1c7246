// Stand-in for Minecraft's PalettedContainer: here a plain 16-cube array.
package net.minecraft.world.level.chunk;

import java.util.Arrays;
import java.util.function.Predicate;

public class PalettedContainer<T> {
    private final Object[] values;

    /**
     * Starts with every cell null; Minecraft's containers are built with a default value in every
     * cell.
     */
    public PalettedContainer() { values = new Object[4096]; }
    private PalettedContainer(Object[] values) { this.values = values; }

    private static int index(int x, int y, int z) { return (y << 8) | (z << 4) | x; }

    @SuppressWarnings("unchecked")
    public T get(int x, int y, int z) { return (T) values[index(x, y, z)]; }
    public void set(int x, int y, int z, T value) { values[index(x, y, z)] = value; }
    public PalettedContainer<T> copy() { return new PalettedContainer<>(values.clone()); }

    @SuppressWarnings("unchecked")
    boolean all(Predicate<T> test) { return Arrays.stream(values).allMatch(v -> test.test((T) v)); }
}

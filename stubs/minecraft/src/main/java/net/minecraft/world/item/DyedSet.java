// Stand-in for Minecraft's sixteen-colour families (one block or item per dye colour), read by colour name.
package net.minecraft.world.item;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;

public final class DyedSet<T> {
    private final Map<DyeColor, T> byColor = new EnumMap<>(DyeColor.class);

    public static <T> DyedSet<T> of(Function<String, T> make) {
        DyedSet<T> set = new DyedSet<>();
        for (DyeColor color : DyeColor.values()) set.byColor.put(color, make.apply(color.getSerializedName()));
        return set;
    }

    public T get(DyeColor color) { return byColor.get(color); }
    public T white() { return get(DyeColor.WHITE); }
    public T red() { return get(DyeColor.RED); }
    public T yellow() { return get(DyeColor.YELLOW); }
    public T brown() { return get(DyeColor.BROWN); }
    public T purple() { return get(DyeColor.PURPLE); }
    public T gray() { return get(DyeColor.GRAY); }
    public T lightGray() { return get(DyeColor.LIGHT_GRAY); }
}

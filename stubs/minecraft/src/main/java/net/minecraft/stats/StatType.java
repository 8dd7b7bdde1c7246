// Stand-in for Minecraft's StatType: a family of stats, one per value.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();
    private final StatFormatter formatter;

    public StatType(StatFormatter formatter) { this.formatter = formatter; }

    public Stat<T> get(T value) { return stats.computeIfAbsent(value, v -> new Stat<>(this, v, formatter)); }
}

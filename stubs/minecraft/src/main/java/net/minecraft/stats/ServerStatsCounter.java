// Stand-in for Minecraft's ServerStatsCounter: a player's stat counts.
package net.minecraft.stats;

import java.util.HashMap;
import java.util.Map;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> counts = new HashMap<>();

    public <T> int getValue(StatType<T> type, T value) { return counts.getOrDefault(type.get(value), 0); }
    /**
     * Minecraft's setValue and increment also take the player and mark the stats dirty for saving
     * and syncing; these only change the map.
     */
    public void setValue(Stat<?> stat, int value) { counts.put(stat, value); }
    public void increment(Stat<?> stat, int amount) { counts.merge(stat, amount, Integer::sum); }
}

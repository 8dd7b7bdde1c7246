// Stand-in for Minecraft's Stat: one counted statistic.
package net.minecraft.stats;

/**
 * Unlike Minecraft's Stat, this stub does not extend ObjectiveCriteria and has no criterion name.
 */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;
    private final StatFormatter formatter;

    Stat(StatType<T> type, T value, StatFormatter formatter) {
        this.type = type;
        this.value = value;
        this.formatter = formatter;
    }

    public StatType<T> getType() { return type; }
    public T getValue() { return value; }
    public String format(int count) { return formatter.format(count); }
}

// Stand-in for Minecraft's StatFormatter: how a stat's count reads.
package net.minecraft.stats;

@FunctionalInterface
public interface StatFormatter {
    StatFormatter DEFAULT = Integer::toString;

    String format(int value);
}

// Stand-in for Minecraft's Unit: the one-value type.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}

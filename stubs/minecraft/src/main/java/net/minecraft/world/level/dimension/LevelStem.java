// Stand-in for Minecraft's LevelStem: a dimension's definition.
package net.minecraft.world.level.dimension;

public record LevelStem() {}

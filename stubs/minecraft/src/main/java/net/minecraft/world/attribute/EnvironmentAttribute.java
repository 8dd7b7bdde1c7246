// Stand-in for Minecraft's EnvironmentAttribute: a value the environment has at a place and time.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import java.util.function.BiFunction;

public record EnvironmentAttribute<T>(BiFunction<Level, BlockPos, T> value) {}

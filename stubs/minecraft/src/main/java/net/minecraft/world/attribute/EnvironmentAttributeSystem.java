// Stand-in for Minecraft's EnvironmentAttributeSystem: reads environment attributes for a level.
package net.minecraft.world.attribute;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public final class EnvironmentAttributeSystem {
    private final Level level;

    public EnvironmentAttributeSystem(Level level) { this.level = level; }

    public <T> T getValue(EnvironmentAttribute<T> attribute, BlockPos pos) { return attribute.value().apply(level, pos); }
}

// Stand-in for Minecraft's Biome: what falls from its sky.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public record Biome(Precipitation precipitation) {
    /**
     * Ignores the position here; Minecraft gives snow instead of rain where it is cold.
     */
    public Precipitation getPrecipitationAt(BlockPos pos, int seaLevel) { return precipitation; }

    public enum Precipitation { NONE, RAIN, SNOW }
}

// Stand-in for Minecraft's ChunkGenerator: here only the biome source.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.biome.BiomeSource;

public class ChunkGenerator {
    private final BiomeSource biomeSource = new BiomeSource();

    public BiomeSource getBiomeSource() { return biomeSource; }
}

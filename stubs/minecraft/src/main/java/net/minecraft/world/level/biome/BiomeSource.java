// Stand-in for Minecraft's BiomeSource: no generated world here, so no biomes to find.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

import java.util.Set;

public class BiomeSource {
    public Set<Holder<Biome>> possibleBiomes() { return Set.of(); }
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return null; }
}

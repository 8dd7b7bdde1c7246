// Stand-in for Minecraft's BiomeSource: a single-biome source, giving the biome its level is set to everywhere.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

import java.util.Set;
import java.util.function.Supplier;

public class BiomeSource {
    private final Supplier<Holder<Biome>> biome;

    public BiomeSource(Supplier<Holder<Biome>> biome) { this.biome = biome; }

    public Set<Holder<Biome>> possibleBiomes() { return Set.of(biome.get()); }
    public Holder<Biome> getNoiseBiome(int x, int y, int z, Climate.Sampler sampler) { return biome.get(); }
}

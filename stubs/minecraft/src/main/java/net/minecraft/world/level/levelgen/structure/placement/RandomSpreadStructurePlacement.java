// Stand-in for Minecraft's RandomSpreadStructurePlacement: one candidate chunk per spacing-square region.
package net.minecraft.world.level.levelgen.structure.placement;

import net.minecraft.world.level.ChunkPos;

public class RandomSpreadStructurePlacement extends StructurePlacement {
    private final int spacing, separation;

    public RandomSpreadStructurePlacement(int spacing, int separation) {
        this.spacing = spacing;
        this.separation = separation;
    }

    public int spacing() { return spacing; }

    public ChunkPos getPotentialStructureChunk(long seed, int x, int z) {
        int rx = Math.floorDiv(x, spacing), rz = Math.floorDiv(z, spacing);
        // No per-structure salt or triangular spread, unlike Minecraft's.
        java.util.Random random = new java.util.Random(rx * 341873128712L + rz * 132897987541L + seed);
        int range = spacing - separation;
        return new ChunkPos(rx * spacing + random.nextInt(range), rz * spacing + random.nextInt(range));
    }
}

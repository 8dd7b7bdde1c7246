// Stand-in for Minecraft's ChunkGeneratorStructureState: where structures may go; none here.
package net.minecraft.world.level.chunk;

import net.minecraft.core.Holder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.placement.ConcentricRingsStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import java.util.List;

public final class ChunkGeneratorStructureState {
    private final long seed;

    public ChunkGeneratorStructureState(long seed) { this.seed = seed; }

    /**
     * This is always empty here, whereas Minecraft lists the structure's placements.
     */
    public List<StructurePlacement> getPlacementsForStructure(Holder<Structure> structure) { return List.of(); }
    public List<ChunkPos> getRingPositionsFor(ConcentricRingsStructurePlacement placement) { return null; }
    public long getLevelSeed() { return seed; }
}

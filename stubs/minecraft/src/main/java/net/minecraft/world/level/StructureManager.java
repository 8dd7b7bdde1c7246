// Stand-in for Minecraft's StructureManager: structure lookups in a level; no structures are generated here.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import java.util.function.Predicate;

public class StructureManager {
    /**
     * Each lookup returns a fixed answer (absent, null or INVALID_START) instead of searching the
     * level's structure data as Minecraft does.
     */
    public StructureCheckResult checkStructurePresence(ChunkPos chunk, Structure structure, StructurePlacement placement, boolean skipKnown) {
        return StructureCheckResult.START_NOT_PRESENT;
    }
    public StructureStart getStartForStructure(SectionPos section, Structure structure, ChunkAccess chunk) { return null; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, TagKey<Structure> tag) { return StructureStart.INVALID_START; }
    public StructureStart getStructureWithPieceAt(BlockPos pos, Predicate<Holder<Structure>> test) { return StructureStart.INVALID_START; }
}

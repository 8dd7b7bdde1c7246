// Stand-in for Create's Contraption: the blocks a machine moves, kept relative to its anchor.
package com.simibubi.create.content.contraptions;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;

import org.jetbrains.annotations.Nullable;

public abstract class Contraption {
    public BlockPos anchor;
    private final Map<BlockPos, StructureTemplate.StructureBlockInfo> blocks = new LinkedHashMap<>();
    @Nullable
    private AbstractContraptionEntity entity;

    /** Gathers the blocks the machine at pos moves; false when there is nothing to move. */
    public abstract boolean assemble(Level level, BlockPos pos) throws AssemblyException;

    /**
     * Takes the block in front of the machine, the one it is fixed to. Create also follows whatever is glued or
     * attached to that block; a single block is enough to show the machine moving.
     */
    protected boolean collect(Level level, BlockPos pos, Direction facing) {
        anchor = pos.relative(facing);
        BlockState state = level.getBlockState(anchor);
        if (state.isAir()) return false;
        blocks.put(BlockPos.ZERO, new StructureTemplate.StructureBlockInfo(BlockPos.ZERO, state, null));
        return true;
    }

    public void onEntityCreated(AbstractContraptionEntity entity) {
        this.entity = entity;
    }

    public Map<BlockPos, StructureTemplate.StructureBlockInfo> getBlocks() {
        return blocks;
    }

    // The client keeps a render structure for the moved blocks; nothing is drawn here.
    public void invalidateClientContraptionStructure() {
    }
}

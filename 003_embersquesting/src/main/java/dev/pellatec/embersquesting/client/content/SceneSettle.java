/*
 * For each placed position, recomputes the block state from its neighbours' shapes and writes it
 * back, with a client-only update flag, when the state changed but is still the same block.
 */
package dev.pellatec.embersquesting.client.content;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Settles just-placed blocks into the shapes their neighbours imply.
 */
public final class SceneSettle {

    private SceneSettle() {}

    public static void settle(LevelAccessor level, Iterable<BlockPos> placed) {
        for (BlockPos pos : placed) {
            BlockState state = level.getBlockState(pos);
            // Reads the level as it stands, so positions later in the iteration settle against
            // states already written for earlier ones.
            BlockState settled = Block.updateFromNeighbourShapes(state, level, pos);
            // Same block with settled properties only.
            if (settled != state && settled.is(state.getBlock())) {
                level.setBlock(pos, settled, Block.UPDATE_CLIENTS);
            }
        }
    }
}

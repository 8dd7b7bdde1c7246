// Stand-in for Minecraft's BellBlockEntity: the bell's ringing.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;

public class BellBlockEntity extends BlockEntity {
    public int ticks;
    public boolean shaking;
    public Direction clickDirection;

    public BellBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.BELL, pos, state); }

    /**
     * Unlike Minecraft's, sends no block event to the level.
     */
    public void onHit(Direction direction) {
        clickDirection = direction;
        shaking = true;
        ticks = 0;
    }
}

// Stand-in for Create's IRotate: a block that turns and passes rotation on through its shafts.
package com.simibubi.create.content.kinetics.base;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;

public interface IRotate {
    boolean hasShaftTowards(LevelReader level, BlockPos pos, BlockState state, Direction face);

    Direction.Axis getRotationAxis(BlockState state);

    default SpeedLevel getMinimumRequiredSpeedLevel() {
        return SpeedLevel.NONE;
    }

    /** Speed thresholds, at Create's default settings. */
    enum SpeedLevel {
        NONE, SLOW, MEDIUM, FAST;

        public float getSpeedValue() {
            return switch (this) {
                case MEDIUM -> 30;
                case FAST -> 100;
                default -> 0;
            };
        }
    }
}

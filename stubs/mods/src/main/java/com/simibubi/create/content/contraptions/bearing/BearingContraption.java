// Stand-in for Create's BearingContraption: the blocks a bearing turns.
package com.simibubi.create.content.contraptions.bearing;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class BearingContraption extends Contraption {
    private final boolean isWindmill;
    private final Direction facing;

    public BearingContraption(boolean isWindmill, Direction facing) {
        this.isWindmill = isWindmill;
        this.facing = facing;
    }

    @Override
    public boolean assemble(Level level, BlockPos pos) {
        // Sails go uncounted here; Create's windmills fail to assemble with too few.
        return collect(level, pos, facing);
    }
}

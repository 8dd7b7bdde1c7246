// Stand-in for Create's PistonContraption: the blocks a piston pushes.
package com.simibubi.create.content.contraptions.piston;

import com.simibubi.create.content.contraptions.Contraption;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public class PistonContraption extends Contraption {
    private final Direction orientation;
    private final boolean retract;

    public PistonContraption(Direction orientation, boolean retract) {
        this.orientation = orientation;
        this.retract = retract;
    }

    @Override
    public boolean assemble(Level level, BlockPos pos) {
        // Create follows the poles to the head first; this takes the adjacent block.
        return collect(level, pos, orientation);
    }
}

// Stand-in for Create's KineticBlockEntity: a block's rotation speed and where it comes from.
package com.simibubi.create.content.kinetics.base;

import java.util.List;

import com.simibubi.create.foundation.blockEntity.SmartBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class KineticBlockEntity extends SmartBlockEntity {
    protected float speed;
    @Nullable
    protected BlockPos source;

    public KineticBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public float getSpeed() {
        return speed;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setSource(BlockPos source) {
        this.source = source.immutable();
    }

    public boolean hasSource() {
        return source != null;
    }

    /** Called after the speed changed, with the speed before. */
    public void onSpeedChanged(float previousSpeed) {
    }

    public boolean isSpeedRequirementFulfilled() {
        return !(getBlockState().getBlock() instanceof IRotate rotate)
                || Math.abs(speed) >= rotate.getMinimumRequiredSpeedLevel().getSpeedValue();
    }

    /** The positions rotation may go to, beyond the direct neighbours given. */
    public List<BlockPos> addPropagationLocations(IRotate block, BlockState state, List<BlockPos> neighbours) {
        return neighbours;
    }

    /** A block's own ratio towards a neighbour; 0 leaves it to the general rules. */
    public float propagateRotationTo(KineticBlockEntity target, BlockState stateFrom, BlockState stateTo, BlockPos diff,
                                     boolean connectedViaAxes, boolean connectedViaCogs) {
        return 0;
    }

    @Override
    public CompoundTag writeClient(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putFloat("Speed", speed);
        return super.writeClient(tag, registries);
    }

    @Override
    public void readClient(CompoundTag tag, HolderLookup.Provider registries) {
        speed = tag.getFloatOr("Speed", 0);
        super.readClient(tag, registries);
    }
}

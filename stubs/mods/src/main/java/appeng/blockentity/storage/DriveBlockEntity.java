// Stand-in for AE2's DriveBlockEntity: its look is loaded from the "visual" tag like any block entity data, and kept.
package appeng.blockentity.storage;

import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;

public class DriveBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    /** The look last loaded: whether the drive is online, and its cells. */
    public CompoundTag visual = new CompoundTag();

    public DriveBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        visual = input.read("visual", CompoundTag.CODEC).orElseGet(CompoundTag::new);
    }
}

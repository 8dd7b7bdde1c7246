// Stand-in for AE2's MEChestBlockEntity: its look is loaded from the "visual" tag like any block entity data.
package appeng.blockentity.storage;

import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class MEChestBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    public MEChestBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }
}

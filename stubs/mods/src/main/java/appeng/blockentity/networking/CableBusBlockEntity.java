// Stand-in for AE2's CableBusBlockEntity: the block entity of a cable bus.
package appeng.blockentity.networking;

import appeng.api.networking.IInWorldGridNodeHost;
import appeng.api.parts.IPart;
import appeng.api.parts.IPartItem;
import appeng.parts.CableBusContainer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class CableBusBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    private final CableBusContainer cb = new CableBusContainer();

    public CableBusBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Nullable
    public <T extends IPart> T addPart(IPartItem<T> partItem, @Nullable Direction side, @Nullable Player player) {
        // The player goes unused here; AE2 passes it on to the container.
        return cb.addPart(partItem, side);
    }

    public CableBusContainer getCableBus() {
        return cb;
    }
}

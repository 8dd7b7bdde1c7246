// Stand-in for AE2's InscriberBlockEntity: a machine with its own slots.
package appeng.blockentity.misc;

import appeng.api.inventories.InternalInventory;
import appeng.api.networking.IInWorldGridNodeHost;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

public class InscriberBlockEntity extends BlockEntity implements IInWorldGridNodeHost {
    private final ItemStack[] slots = {ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY, ItemStack.EMPTY};

    public InscriberBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public InternalInventory getInternalInventory() {
        // Only stores the stack; AE2 also tells the machine of the change.
        return (slot, stack) -> slots[slot] = stack;
    }
}

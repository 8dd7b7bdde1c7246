// Stand-in for Minecraft's EnchantingTableBlockEntity: the floating book's animation state.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public class EnchantingTableBlockEntity extends BlockEntity {
    public int time;
    public float flip, oFlip, flipT, flipA, open, oOpen, rot, oRot, tRot;

    public EnchantingTableBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.ENCHANTING_TABLE, pos, state); }
}

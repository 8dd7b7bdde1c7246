// Stand-in for Minecraft's BlockPlaceContext: a block item being placed.
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

/**
 * This stub always places beside the clicked block, unlike Minecraft, which places into the
 * clicked block when that block can be replaced.
 */
public class BlockPlaceContext extends UseOnContext {
    public BlockPlaceContext(Level level, Player player, InteractionHand hand, BlockHitResult hit) { super(level, player, hand, hit); }
    public BlockPlaceContext(UseOnContext context) {
        this(context.getLevel(), context.getPlayer(), context.getHand(), context.getHitResult());
    }

    /** The block goes beside the clicked one, on the clicked face. */
    @Override public BlockPos getClickedPos() { return super.getClickedPos().relative(getHitResult().getDirection()); }
}

package dev.pellatec.embersquesting.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pellatec.embersquesting.server.TaskEvents;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.state.BlockState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Fabric API has no placement callback, so a player's block placed from an item reaches place tasks here. */
@Mixin(BlockItem.class)
public abstract class BlockItemMixin {
	/**
	 * Wraps only the call that sets the block, so a placement refused by placeBlock is never
	 * counted.
	 */
	@WrapOperation(method = "place(Lnet/minecraft/world/item/context/BlockPlaceContext;)Lnet/minecraft/world/InteractionResult;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/BlockItem;placeBlock(Lnet/minecraft/world/item/context/BlockPlaceContext;Lnet/minecraft/world/level/block/state/BlockState;)Z"))
	private boolean eq$countPlacement(BlockItem item, BlockPlaceContext context, BlockState state, Operation<Boolean> original) {
		boolean placed = original.call(item, context, state);
		// Counted here rather than when place returns: the item is used up after this, so the
		// last one in the hand would no longer show the placement came from an item.
		if (placed && context.getPlayer() instanceof ServerPlayer player && TaskEvents.fromItem(player, state)) {
			// A ServerPlayer means the server side, so the level is a ServerLevel.
			TaskEvents.placeBlock(player, (ServerLevel) context.getLevel(), context.getClickedPos(), state);
		}
		// The result passes through unchanged, so vanilla's handling carries on as before.
		return placed;
	}
}

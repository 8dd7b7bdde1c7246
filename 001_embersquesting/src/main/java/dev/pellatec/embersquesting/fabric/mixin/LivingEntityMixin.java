/*
 * Sends a dying server player's death-loot item entities into a list instead of the level, passes
 * that list to BookGifts.drops, then spawns whatever the list still holds. The eq$drops field
 * links the two injections. The method wrapper sets it only for the length of the original
 * dropAllDeathLoot call, and the drop wrapper checks it on each addFreshEntity. Entities that are
 * not players, and drops made outside that window, take the normal path.
 */
package dev.pellatec.embersquesting.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pellatec.embersquesting.server.BookGifts;
import dev.pellatec.embersquesting.server.QuestEngine;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/** Collects a player's death drops and hands them to {@link BookGifts} before they are spawned into the level. */
@Mixin(LivingEntity.class)
public abstract class LivingEntityMixin {
	/**
	 * Non-null only while a player's dropAllDeathLoot runs. Each ItemEntity dropped then goes into
	 * this list rather than into the level.
	 */
	@Nullable
	@Unique
	private List<ItemEntity> eq$drops;

	@WrapMethod(method = "dropAllDeathLoot")
	private void eq$keepBooks(ServerLevel level, DamageSource source, Operation<Void> original) {
		if ((Object) this instanceof ServerPlayer player) {
			QuestEngine.died(player);
			List<ItemEntity> drops = new ArrayList<>();
			this.eq$drops = drops;
			try {
				original.call(level, source);
			} finally {
				// Cleared in finally so that a throwing original call cannot leave later,
				// unrelated drops captured.
				this.eq$drops = null;
			}
			BookGifts.drops(player, drops);
			// Spawning waits until BookGifts has seen the list, so exactly what remains in it
			// reaches the level.
			drops.forEach(level::addFreshEntity);
		} else original.call(level, source);
	}

	@WrapOperation(method = "drop(Lnet/minecraft/world/item/ItemStack;ZZ)Lnet/minecraft/world/entity/item/ItemEntity;", at = @At(value = "INVOKE", target = "Lnet/minecraft/world/level/Level;addFreshEntity(Lnet/minecraft/world/entity/Entity;)Z"))
	private boolean eq$collectDrop(Level level, Entity entity, Operation<Boolean> original) {
		// ArrayList.add returns true, which stands in for the success flag that addFreshEntity
		// would have returned.
		return this.eq$drops != null && entity instanceof ItemEntity drop
				? this.eq$drops.add(drop) : original.call(level, entity);
	}
}

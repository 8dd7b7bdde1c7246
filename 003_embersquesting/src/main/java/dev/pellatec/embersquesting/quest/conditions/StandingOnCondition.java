/*
 * Matches a block reference against the block under the player, or under a supplied position,
 * using the shared Names matcher over the block registry.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * The block the player stands on while on the ground, or for a given position the block directly
 * beneath it.
 */
public record StandingOnCondition(String block) implements Condition {
    public static final MapCodec<StandingOnCondition> CODEC = Names.REF.fieldOf("block")
            .xmap(StandingOnCondition::new, StandingOnCondition::block);

    @Override
    public ConditionType<?> type() {
        return Conditions.STANDING_ON;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Airborne players fail before any block lookup. getOnPos gives the block supporting the
        // player.
        return player.onGround() && Names.matcher(Registries.BLOCK, block)
                .test(player.level().getBlockState(player.getOnPos()).typeHolder());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // This form skips the ground check, so it tests pos.below() regardless of what occupies
        // pos itself.
        return Names.matcher(Registries.BLOCK, block).test(level.getBlockState(pos.below()).typeHolder());
    }
}

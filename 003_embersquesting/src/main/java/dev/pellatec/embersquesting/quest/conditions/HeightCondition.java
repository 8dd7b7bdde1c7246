/*
 * Passes when a Y coordinate lies within bounds that may be negative. The player-only test
 * forwards the player's block position to the positional overload, so both paths share one check.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public record HeightCondition(Bounds y) implements Condition {

    public static final MapCodec<HeightCondition> CODEC = Bounds.codec(Integer.MIN_VALUE, Integer.MAX_VALUE, true)
            .xmap(HeightCondition::new, HeightCondition::y);

    @Override
    public ConditionType<?> type() {
        return Conditions.HEIGHT;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Only the block Y counts and the player and level are unused. A player standing at y 64.9
        // is therefore tested as 64.
        return y.test(pos.getY());
    }
}

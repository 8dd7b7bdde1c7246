/*
 * Compares the level's sky visibility at a position with the wanted flag. The position is either
 * the player's block or one the caller supplies.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Whether the position is exposed to open sky (or unexposed, with {@code sky: false}). */
public record SkyCondition(boolean sky) implements Condition {
    /**
     * An omitted sky field means the position must see the sky.
     */
    public static final MapCodec<SkyCondition> CODEC = Codec.BOOL.optionalFieldOf("sky", true)
            .xmap(SkyCondition::new, SkyCondition::sky);

    @Override
    public ConditionType<?> type() {
        return Conditions.SKY;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Equality covers both modes: with sky false, a covered position passes and an open one
        // fails.
        return level.canSeeSky(pos) == sky;
    }
}

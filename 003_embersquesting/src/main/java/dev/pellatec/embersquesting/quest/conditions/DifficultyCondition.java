/*
 * Passes when the difficulty of the player's level is one of the difficulties listed under
 * "difficulty".
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;

public record DifficultyCondition(List<Difficulty> difficulty) implements Condition {

    public static final MapCodec<DifficultyCondition> CODEC = Condition.oneOrMore(Difficulty.CODEC)
            .fieldOf("difficulty").xmap(DifficultyCondition::new, DifficultyCondition::difficulty);

    @Override
    public ConditionType<?> type() {
        return Conditions.DIFFICULTY;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // This is a plain membership test, so duplicates in the list are harmless and their order
        // does not matter.
        return difficulty.contains(player.level().getDifficulty());
    }
}

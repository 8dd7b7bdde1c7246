/*
 * Reads the player's score for a named objective from the level's scoreboard and checks it against
 * a Bounds range.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.ReadOnlyScoreInfo;
import net.minecraft.world.scores.Scoreboard;

/**
 * A player's scoreboard value is within a bound. A player with no score for the objective, or an
 * objective that doesn't exist, simply fails the condition.
 */
public record ScoreCondition(String objective, Bounds score) implements Condition {
    /**
     * Bounds.codec gets the full int range, so any score value can serve as a limit, negatives
     * included.
     */
    public static final MapCodec<ScoreCondition> CODEC = RecordCodecBuilder.mapCodec(instance ->
            instance.group(
                    Codec.STRING.fieldOf("objective").forGetter(ScoreCondition::objective),
                    Bounds.codec(Integer.MIN_VALUE, Integer.MAX_VALUE, false).forGetter(ScoreCondition::score)
            ).apply(instance, ScoreCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.SCORE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        Scoreboard scoreboard = player.level().getScoreboard();
        // Looked up by name on every test, so an objective created later is picked up without
        // reloading the condition.
        Objective board = scoreboard.getObjective(objective);
        if (board == null) {
            return false;
        }
        ReadOnlyScoreInfo info = scoreboard.getPlayerScoreInfo(player, board);
        // A player with no score entry fails; they are not treated as having 0.
        return info != null && score.test(info.value());
    }
}

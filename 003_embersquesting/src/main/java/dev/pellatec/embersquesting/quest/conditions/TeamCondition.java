/*
 * Compares the name of the player's scoreboard team with the configured team name.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.scores.PlayerTeam;

/** Whether the player is on the named scoreboard team. */
public record TeamCondition(String team) implements Condition {
    public static final MapCodec<TeamCondition> CODEC = Codec.STRING.fieldOf("team")
            .xmap(TeamCondition::new, TeamCondition::team);

    @Override
    public ConditionType<?> type() {
        return Conditions.TEAM;
    }

    @Override
    public boolean test(ServerPlayer player) {
        PlayerTeam playerTeam = player.getTeam();
        // A player on no team fails. The name comparison is exact, so Red does not match red.
        return playerTeam != null && playerTeam.getName().equals(team);
    }
}

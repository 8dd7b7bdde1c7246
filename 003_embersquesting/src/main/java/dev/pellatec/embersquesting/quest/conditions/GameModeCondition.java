/*
 * Passes when the player's current game mode is one of the modes listed under "gamemode".
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

public record GameModeCondition(List<GameType> gamemode) implements Condition {

    public static final MapCodec<GameModeCondition> CODEC = Condition.oneOrMore(GameType.CODEC)
            .fieldOf("gamemode").xmap(GameModeCondition::new, GameModeCondition::gamemode);

    @Override
    public ConditionType<?> type() {
        return Conditions.GAMEMODE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Reads the mode from the player's own game-mode manager, so it reflects that player's
        // current mode.
        return gamemode.contains(player.gameMode.getGameModeForPlayer());
    }
}

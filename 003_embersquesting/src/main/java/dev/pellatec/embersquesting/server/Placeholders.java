package dev.pellatec.embersquesting.server;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Substitutes placeholders into a command before it runs. {@code {p}} is the player name,
 * {@code {team}} the team name (falling back to the player name when there is none), {@code {x}}
 * {@code {y}} {@code {z}} the player's block position, and {@code {quest}} the quest id.
 */
public final class Placeholders {
    private Placeholders() {}

    public static String apply(String command, ServerPlayer player, String quest) {
        String name = player.getGameProfile().name();
        TeamProvider teams = TeamProviders.current();
        // Falls back to the player name when the player has no team name.
        return apply(command, name, teams.teamName(teams.teamOf(player)).orElse(name), player.blockPosition(), quest);
    }

    static String apply(String command, String player, String team, BlockPos pos, String quest) {
        // Replacements run in order on the already-substituted text, so a player or team name
        // containing a later placeholder such as {x} is itself substituted.
        return command
                .replace("{p}", player)
                .replace("{team}", team)
                .replace("{x}", String.valueOf(pos.getX()))
                .replace("{y}", String.valueOf(pos.getY()))
                .replace("{z}", String.valueOf(pos.getZ()))
                .replace("{quest}", quest);
    }
}

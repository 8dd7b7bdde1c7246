package dev.pellatec.embersquesting.server;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/** Owner and membership source for team-shared state. */
public interface TeamProvider {

    /** Display name of the provider. */
    String name();

    /** The id naming the player's team, solo included. */
    UUID teamOf(ServerPlayer player);

    /** The team of a player id without the player online; empty when unknown. */
    default Optional<UUID> teamOf(UUID playerId) {
        // The default cannot tell the team of an offline player, so callers must handle an empty
        // result.
        return Optional.empty();
    }

    /** Members of a team id. */
    Set<UUID> members(UUID team);

    /** The owner of a team id. */
    UUID owner(UUID team);

    /** Display name for a team id. Empty = solo/unknown. */
    default Optional<String> teamName(UUID team) {
        // The default shows no name for any team.
        return Optional.empty();
    }
}

/*
 * Maps players to quest teams through FTB Teams, treating a player outside any party team as a
 * team of one whose id is the player's own UUID. Every query falls back to that solo view when the
 * FTB Teams manager is not loaded. The create method registers join and leave listeners that
 * report moves to TeamChanges using the same id scheme.
 */
package dev.pellatec.embersquesting.fabric.compat;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLeftPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.fabric.FTBTeamsEvents;
import dev.pellatec.embersquesting.fabric.EmbersQuestingFabric;
import dev.pellatec.embersquesting.server.TeamChanges;
import dev.pellatec.embersquesting.server.TeamProvider;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

/// FTB Teams behind the shared team surface.
public final class FtbTeamsProvider implements TeamProvider {
    private FtbTeamsProvider() {}

    /**
     * Every call registers both listeners anew, so calling it twice would report each team change
     * twice.
     */
    public static FtbTeamsProvider create() {
        FTBTeamsEvents.PLAYER_JOINED_PARTY_TEAM.register(FtbTeamsProvider::joined);
        FTBTeamsEvents.PLAYER_LEFT_PARTY_TEAM.register(FtbTeamsProvider::left);
        return new FtbTeamsProvider();
    }

    @Override
    public String name() {
        return "ftbteams";
    }

    @Override
    public UUID teamOf(ServerPlayer player) {
        // Non-party teams are filtered out, so a player who is not in a party resolves to their
        // own UUID.
        return !FTBTeamsAPI.api().isManagerLoaded()
                ? player.getUUID()
                : FTBTeamsAPI.api()
                        .getManager()
                        .getTeamForPlayer(player)
                        .filter(Team::isPartyTeam)
                        .map(Team::getId)
                        .orElse(player.getUUID());
    }

    @Override
    public Optional<UUID> teamOf(UUID player) {
        // Unlike the ServerPlayer overload, this returns empty when the manager is not loaded or
        // the player has no known team. Only otherwise does it map a non-party team to the
        // player's UUID.
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return Optional.empty();
        }
        return FTBTeamsAPI.api()
                .getManager()
                .getTeamForPlayerID(player)
                .map(team -> team.isPartyTeam() ? team.getId() : player);
    }

    @Override
    public Set<UUID> members(UUID team) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            // An id with no party team is treated as a solo player's UUID, so that player is its
            // only member.
            return Set.of(team);
        }
        return FTBTeamsAPI.api()
                .getManager()
                .getTeamByID(team)
                .filter(Team::isPartyTeam)
                .map(Team::getMembers)
                .orElse(Set.of(team));
    }

    @Override
    public UUID owner(UUID team) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return team;
        }
        // For a solo id, the owner is the id itself.
        return FTBTeamsAPI.api()
                .getManager()
                .getTeamByID(team)
                .filter(Team::isPartyTeam)
                .map(Team::getOwner)
                .orElse(team);
    }

    @Override
    public Optional<String> teamName(UUID team) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return Optional.empty();
        }
        // Only party teams have a name; solo ids give empty.
        return FTBTeamsAPI.api().getManager().getTeamByID(team).filter(Team::isPartyTeam).map(Team::getShortName);
    }

    private static void joined(PlayerJoinedPartyTeamEvent.Data data) {
        ServerPlayer player = data.player();
        Team previous = data.previousTeam();
        // Joining from a non-party team counts as leaving one's solo team, so the from id matches
        // what teamOf returned before the join.
        UUID from = previous != null && previous.isPartyTeam() ? previous.getId() : player.getUUID();
        TeamChanges.changed(player, from, data.team().getId());
    }

    private static void left(PlayerLeftPartyTeamEvent.Data data) {
        // The report is made by UUID, with the server taken from EmbersQuestingFabric, because the
        // event supplies only the player's id.
        TeamChanges.left(EmbersQuestingFabric.server(), data.playerId(), data.team().getId());
    }
}

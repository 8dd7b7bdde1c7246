/*
 * Maps players to teams through FTB Teams. A player counts as a solo team keyed by their own UUID
 * whenever the team manager is not loaded or their team is not a party. create registers listeners
 * for party joins and leaves, which forward each change to TeamChanges, and then returns the
 * provider. The query methods all apply the same party-only rule, so a solo team's id, member set
 * and owner are all the player's UUID, and it has no name.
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

/** Teams backed by FTB Teams party teams; a player outside a party is a team of their own. */
public final class FtbTeamsProvider implements TeamProvider {
    private FtbTeamsProvider() {}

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
        // Until the manager is loaded, each player is their own team.
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return player.getUUID();
        }
        // A team that is not a party collapses to the player's UUID, which keeps this id
        // consistent with what members and owner return.
        return FTBTeamsAPI.api().getManager().getTeamForPlayer(player)
                .filter(Team::isPartyTeam)
                .map(Team::getId)
                .orElse(player.getUUID());
    }

    @Override
    public Set<UUID> members(UUID team) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return Set.of(team);
        }
        // A UUID that is not a known party id is treated as a solo team whose only member is that
        // UUID.
        return FTBTeamsAPI.api().getManager().getTeamByID(team)
                .filter(Team::isPartyTeam)
                .map(Team::getMembers)
                .orElse(Set.of(team));
    }

    @Override
    public UUID owner(UUID team) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return team;
        }
        // For a solo team, the owner is the team id itself, which is the player's UUID.
        return FTBTeamsAPI.api().getManager().getTeamByID(team)
                .filter(Team::isPartyTeam)
                .map(Team::getOwner)
                .orElse(team);
    }

    @Override
    public Optional<String> teamName(UUID team) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) {
            return Optional.empty();
        }
        // Solo teams get no name, so callers receive empty rather than a player name.
        return FTBTeamsAPI.api().getManager().getTeamByID(team)
                .filter(Team::isPartyTeam)
                .map(Team::getShortName);
    }

    private static void joined(PlayerJoinedPartyTeamEvent.Data event) {
        ServerPlayer player = event.player();
        Team previous = event.previousTeam();
        // The previous team counts only if it was a party. Otherwise the player is leaving their
        // solo team, whose id is their UUID, matching teamOf.
        UUID from = previous != null && previous.isPartyTeam() ? previous.getId() : player.getUUID();
        TeamChanges.changed(player, from, event.team().getId());
    }

    private static void left(PlayerLeftPartyTeamEvent.Data event) {
        // The leave event supplies only the player's id, so the running server is passed to
        // TeamChanges alongside it.
        TeamChanges.left(EmbersQuestingFabric.server(), event.playerId(), event.team().getId());
    }
}

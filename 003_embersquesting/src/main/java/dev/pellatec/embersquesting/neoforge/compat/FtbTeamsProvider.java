package dev.pellatec.embersquesting.neoforge.compat;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLeftPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;
import dev.pellatec.embersquesting.server.TeamChanges;
import dev.pellatec.embersquesting.server.TeamProvider;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/** Team provider backed by FTB Teams; only party teams count, otherwise the player's own id is the team. */
public final class FtbTeamsProvider implements TeamProvider {
    private FtbTeamsProvider() {}

    /**
     * Each call adds another listener to the event bus, so repeated calls report every
     * party change more than once.
     */
    public static FtbTeamsProvider create() {
        // The bus tells events apart by class alone, so the listener sees every FTB Teams event
        // and takes the ones that carry join or leave data.
        NeoForge.EVENT_BUS.addListener((FTBTeamsEvent<?> event) -> {
            if (event.getEventData() instanceof PlayerJoinedPartyTeamEvent.Data data) joined(data);
            else if (event.getEventData() instanceof PlayerLeftPartyTeamEvent.Data data) left(data);
        });
        return new FtbTeamsProvider();
    }

    @Override
    public String name() { return "ftbteams"; }

    @Override
    public UUID teamOf(ServerPlayer player) {
        // Fall back to the player's own id while the team manager isn't loaded.
        if (!FTBTeamsAPI.api().isManagerLoaded()) return player.getUUID();
        // Non-party teams count as no team, so a player outside a party is their own team.
        return FTBTeamsAPI.api().getManager().getTeamForPlayer(player)
                .filter(Team::isPartyTeam).map(Team::getId).orElse(player.getUUID());
    }

    @Override
    public Optional<UUID> teamOf(UUID playerId) {
        // Empty, unlike the ServerPlayer overload, which always yields the player's own id.
        if (!FTBTeamsAPI.api().isManagerLoaded()) return Optional.empty();
        return FTBTeamsAPI.api().getManager().getTeamForPlayerID(playerId)
                .map(team -> team.isPartyTeam() ? team.getId() : playerId);
    }

    @Override
    public Set<UUID> members(UUID teamId) {
        // An unknown or solo team id is treated as a one-player team whose only member is that id.
        if (!FTBTeamsAPI.api().isManagerLoaded()) return Set.of(teamId);
        return FTBTeamsAPI.api().getManager().getTeamByID(teamId)
                .filter(Team::isPartyTeam).map(Team::getMembers).orElse(Set.of(teamId));
    }

    @Override
    public UUID owner(UUID teamId) {
        // Outside a party the team id is the player's id, so it is also its own owner.
        if (!FTBTeamsAPI.api().isManagerLoaded()) return teamId;
        return FTBTeamsAPI.api().getManager().getTeamByID(teamId)
                .filter(Team::isPartyTeam).map(Team::getOwner).orElse(teamId);
    }

    @Override
    public Optional<String> teamName(UUID teamId) {
        if (!FTBTeamsAPI.api().isManagerLoaded()) return Optional.empty();
        // Empty for solo teams, giving no display name for a one-player team.
        return FTBTeamsAPI.api().getManager().getTeamByID(teamId)
                .filter(Team::isPartyTeam).map(Team::getShortName);
    }

    private static void joined(PlayerJoinedPartyTeamEvent.Data data) {
        ServerPlayer player = data.player();
        Team previous = data.previousTeam();
        // A solo previous team maps to the player's own id, so moving out of one reads as leaving
        // the personal team.
        UUID from = previous != null && previous.isPartyTeam() ? previous.getId() : player.getUUID();
        TeamChanges.changed(player, from, data.team().getId());
    }

    private static void left(PlayerLeftPartyTeamEvent.Data data) {
        // Uses the running server because this event carries only the player's id, not the player.
        TeamChanges.left(ServerLifecycleHooks.getCurrentServer(), data.playerId(), data.team().getId());
    }
}

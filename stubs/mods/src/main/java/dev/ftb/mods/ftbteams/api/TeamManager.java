// Stand-in for FTB Teams' TeamManager: the server's teams, looked up by id or member.
package dev.ftb.mods.ftbteams.api;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;

public class TeamManager {
    // Every player has a team: their own, or a party they joined.
    private final List<Team> teams = new ArrayList<>();

    /** A team FTB Teams made, for a player or a party created with its commands. */
    public void addTeam(Team team) {
        teams.add(team);
    }

    public Optional<Team> getTeamByID(UUID id) {
        return teams.stream().filter(team -> team.getId().equals(id)).findFirst();
    }

    /** A party the player is in comes before their own team. */
    public Optional<Team> getTeamForPlayerID(UUID player) {
        return teams.stream().filter(team -> team.getMembers().contains(player))
                .min((a, b) -> Boolean.compare(b.isPartyTeam(), a.isPartyTeam()));
    }

    public Optional<Team> getTeamForPlayer(ServerPlayer player) {
        return getTeamForPlayerID(player.getUUID());
    }
}

// Stand-in for FTB Teams' PlayerLeftPartyTeamEvent: a player left a party.
package dev.ftb.mods.ftbteams.api.event;

import java.util.UUID;

import dev.ftb.mods.ftbteams.api.Team;

public final class PlayerLeftPartyTeamEvent {
    private PlayerLeftPartyTeamEvent() {
    }

    public record Data(Team team, UUID playerId) {
    }
}

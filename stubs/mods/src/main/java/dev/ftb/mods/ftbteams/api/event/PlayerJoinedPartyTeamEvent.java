// Stand-in for FTB Teams' PlayerJoinedPartyTeamEvent: a player joined a party.
package dev.ftb.mods.ftbteams.api.event;

import dev.ftb.mods.ftbteams.api.Team;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

public final class PlayerJoinedPartyTeamEvent {
    private PlayerJoinedPartyTeamEvent() {
    }

    public record Data(Team team, @Nullable Team previousTeam, ServerPlayer player) {
    }
}

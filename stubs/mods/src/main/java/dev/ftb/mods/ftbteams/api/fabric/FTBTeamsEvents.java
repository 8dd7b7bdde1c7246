// Stand-in for FTB Teams' FTBTeamsEvents: the party events listeners register on with Fabric.
package dev.ftb.mods.ftbteams.api.fabric;

import java.util.function.Consumer;

import dev.architectury.event.Event;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLeftPartyTeamEvent;

public final class FTBTeamsEvents {
    public static final Event<Consumer<PlayerJoinedPartyTeamEvent.Data>> PLAYER_JOINED_PARTY_TEAM = new Event<>(Consumer.class);
    public static final Event<Consumer<PlayerLeftPartyTeamEvent.Data>> PLAYER_LEFT_PARTY_TEAM = new Event<>(Consumer.class);

    private FTBTeamsEvents() {
    }
}

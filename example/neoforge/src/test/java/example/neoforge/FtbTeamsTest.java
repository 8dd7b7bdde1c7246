/*
 * Starts the game with the ftbteams integration and a team-scope chapter crew holding one
 * checkmark quest, then checks that completed progress follows the player into an FTB Teams party
 * and remains with the player's own team after leaving. Party is a minimal Team record added to a
 * fresh TeamManager. Joining and leaving reach the quest mod as FTBTeamsEvent-wrapped data posted
 * on the NeoForge bus, in the same order FTB Teams uses: first the member set changes, then the
 * event is posted.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.ftb.mods.ftbteams.api.FTBTeamsAPI;
import dev.ftb.mods.ftbteams.api.Team;
import dev.ftb.mods.ftbteams.api.TeamManager;
import dev.ftb.mods.ftbteams.api.event.PlayerJoinedPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.event.PlayerLeftPartyTeamEvent;
import dev.ftb.mods.ftbteams.api.neoforge.FTBTeamsEvent;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** FTB Teams on NeoForge: its party events, posted on the bus, move team-scope progress. */
class FtbTeamsTest extends GameTest {
    private static final UUID PARTY = UUID.fromString("00000000-0000-0000-0000-0000000000aa");

    /** A party as FTB Teams keeps it. */
    record Party(UUID getId, Set<UUID> getMembers, UUID getOwner, String getShortName) implements Team {
        @Override
        public boolean isPartyTeam() {
            return true;
        }
    }

    @BeforeAll
    static void up() throws Exception {
        start(List.of("ftbteams"), EXAMPLE,
                "config/embersquesting/chapters/crew/chapter.json", "{\"title\": \"Crew\", \"scope\": \"team\"}",
                "config/embersquesting/chapters/crew/job.json", "{\"title\": \"Job\", \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    @Test
    void joiningAPartyMovesTeamProgressAndLeavingKeepsACopy() {
        // A fresh manager keeps parties from earlier runs out of this test.
        FTBTeamsAPI.api().setManager(new TeamManager());
        run("/eq complete crew/job");
        // The member set is a mutable HashSet so that leaving can remove the player from it below.
        Party party = new Party(PARTY, new HashSet<>(Set.of(game.player.getUUID())), game.player.getUUID(), "crew");
        FTBTeamsAPI.api().getManager().addTeam(party);
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent<>(new PlayerJoinedPartyTeamEvent.Data(party, null, game.player)));
        // Only the team id in the owners line changes to the party's id, and crew/job stays
        // completed, so the progress moved with the player.
        assertEquals(List.of(OWNERS.replace("team=a01e3843-e521-3998-958a-f459800e4d11", "team=" + PARTY),
                "basics/first_steps AVAILABLE", "crew/job COMPLETED [1]", "stages []"), run("/eq dump"));

        party.getMembers().remove(game.player.getUUID());
        NeoForge.EVENT_BUS.post(new FTBTeamsEvent<>(new PlayerLeftPartyTeamEvent.Data(party, game.player.getUUID())));
        // After leaving, the owners line is back to OWNERS and crew/job is still completed, so the
        // player keeps a copy of the party's progress.
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "crew/job COMPLETED [1]", "stages []"), run("/eq dump"));
    }
}

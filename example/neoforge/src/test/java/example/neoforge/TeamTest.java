/*
 * Checks where quest progress lives for solo, team and server chapters, with two players that a
 * test team provider puts on one team. up loads the three chapters, installs the provider, and
 * logs in a second player. Tests act as Player through run, or as the second player through
 * asSecond, and read states from that player's dump. They cover team rewards given to the first
 * claimer, rewards and fail consequences owed to a member who was away, leader-only abandoning,
 * and team stages. The tests share both players, and one of them logs the second player out and
 * back in, which reassigns second.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import dev.pellatec.embersquesting.server.TeamProvider;
import dev.pellatec.embersquesting.server.TeamProviders;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Solo, team and server scopes with two players on one team, team rewards and payouts owed at login. */
class TeamTest extends GameTest {
    /**
     * The team id the provider returns for every player.
     */
    static final UUID TEAM = UUID.fromString("7ea00000-0000-0000-0000-000000000001");
    /**
     * The second player's profile id, which is also what it logs in with again.
     */
    static final UUID SECOND = UUID.fromString("5ec0d000-0000-0000-0000-000000000002");

    @BeforeAll
    static void up() throws Exception {
        // A single checkmark task, shared by most quests here.
        String checkmark = "\"tasks\": [{\"type\": \"checkmark\"}]";
        // late auto-claims a feather, risky fails on the kubejs event boom and gives stage
        // punished, rally rewards the team stage rallied, answer and flag wait on team stages, and
        // share pays an apple as a team reward plus paper.
        start(EXAMPLE, "config/embersquesting/chapters/so/chapter.json", "{\"title\": \"Solo\"}",
                "config/embersquesting/chapters/tm/chapter.json", "{\"title\": \"Team\", \"scope\": \"team\"}",
                "config/embersquesting/chapters/sv/chapter.json", "{\"title\": \"Server\", \"scope\": \"server\"}",
                "config/embersquesting/chapters/so/mine.json", "{\"title\": \"Mine\", " + checkmark + "}",
                "config/embersquesting/chapters/tm/ours.json", "{\"title\": \"Ours\", " + checkmark + "}",
                "config/embersquesting/chapters/tm/late.json", "{\"title\": \"Late\", " + checkmark
                        + ", \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:feather\", \"auto\": \"claim\"}]}",
                "config/embersquesting/chapters/tm/risky.json", "{\"title\": \"Risky\", \"accept\": true, " + checkmark
                        + ", \"fail\": {\"on\": [{\"type\": \"kubejs\", \"id\": \"boom\"}], "
                        + "\"consequences\": [{\"type\": \"stage\", \"stage\": \"punished\"}]}}",
                "config/embersquesting/chapters/tm/duty.json", "{\"title\": \"Duty\", \"accept\": true, " + checkmark + "}",
                "config/embersquesting/chapters/tm/rally.json", "{\"title\": \"Rally\", " + checkmark
                        + ", \"rewards\": [{\"type\": \"stage\", \"stage\": \"rallied\", \"team\": true}]}",
                "config/embersquesting/chapters/so/answer.json", "{\"title\": \"Answer\", "
                        + "\"tasks\": [{\"type\": \"stage\", \"stage\": \"rallied\", \"team\": true}]}",
                "config/embersquesting/chapters/tm/flag.json", "{\"title\": \"Flag\", "
                        + "\"tasks\": [{\"type\": \"stage\", \"stage\": \"banner\", \"team\": true}]}",
                "config/embersquesting/chapters/sv/share.json", "{\"title\": \"Share\", " + checkmark + ", \"rewards\": ["
                        + "{\"type\": \"item\", \"item\": \"minecraft:apple\", \"team_reward\": true}, "
                        + "{\"type\": \"item\", \"item\": \"minecraft:paper\"}]}");
        // A team mod's provider: both players in one team that the first one leads.
        UUID first = game.player.getUUID();
        // Every player belongs to TEAM, TEAM's members are both players, any other id forms a team
        // of itself, and the first player owns every team.
        TeamProviders.set(new TeamProvider() {
            @Override public String name() { return "test"; }
            @Override public UUID teamOf(ServerPlayer player) { return TEAM; }
            @Override public Set<UUID> members(UUID team) { return team.equals(TEAM) ? Set.of(first, SECOND) : Set.of(team); }
            @Override public UUID owner(UUID team) { return first; }
        });
        // The second player joins only after the provider is in place.
        second = logIn();
    }

    static ServerPlayer second;

    static ServerPlayer logIn() {
        // Each login builds a new ServerPlayer from the same profile, so progress kept under
        // SECOND is found again.
        return join(new ServerPlayer(game.server, game.server.overworld(), new GameProfile(SECOND, "Second")));
    }

    /** Runs a command as the second player. */
    static void asSecond(String command) {
        // Replies are not collected; the twenty ticks let what the command set off run.
        game.server.getCommands().performPrefixedCommand(second.createCommandSourceStack(), command);
        ticks(20);
    }

    /** The quest's line of /eq dump for a player. */
    static String state(String quest, String player) {
        // Unlike TaskTest.state, the line is matched and returned with the full quest id, chapter
        // included.
        return run("/eq dump " + player).stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    @Test
    void eachScopeKeepsProgressUnderItsOwner() {
        // The first dump line names the owner for each scope: solo is the player's own id and team
        // is TEAM.
        assertEquals("owners solo=" + SECOND + " team=" + TEAM + " server=00000000-0000-0000-0000-000000000000",
                run("/eq dump Second").getFirst());
        // Player's solo progress is kept under Player's id, so Second still sees mine AVAILABLE,
        // while ours is kept under TEAM and shows completed for Second.
        run("/eq complete so/mine");
        run("/eq complete tm/ours");
        assertEquals("so/mine AVAILABLE", state("so/mine", "Second"));
        assertEquals("tm/ours COMPLETED [1]", state("tm/ours", "Second"));
    }

    @Test
    void teamRewardGoesToTheFirstClaimerOnly() {
        // Both players claim a server-scope quest: the apple goes only to Player, who claims
        // first, and each gets a paper.
        run("/eq complete sv/share Second");
        run("/eq claim sv/share");
        asSecond("eq claim sv/share");
        assertEquals(List.of(1, 1), List.of(count(game.player, Items.APPLE), count(game.player, Items.PAPER)));
        assertEquals(List.of(0, 1), List.of(count(second, Items.APPLE), count(second, Items.PAPER)));
        assertEquals("sv/share COMPLETED [1] claimed", state("sv/share", "Second"));
    }

    @Test
    void whatAnAbsentMemberIsOwedReachesThemAtLogin() {
        // With Second away, the auto-claimed feather and the fail consequence punished are owed to
        // Second and delivered at the next login.
        leave(second);
        run("/eq complete tm/late");
        assertEquals(1, count(game.player, Items.FEATHER));
        run("/eq accept tm/risky");
        run("/eq fail tm/risky Player boom");
        assertEquals(List.of("Stages of Player: [punished]"), run("/eq stage list"));
        second = logIn();
        assertEquals(1, count(second, Items.FEATHER));
        assertEquals(List.of("Stages of Second: [punished]"), run("/eq stage list Second"));
    }

    @Test
    void onlyTheLeaderGivesUpATeamQuestAndTeamStagesCountForEveryMember() {
        run("/eq accept tm/duty");
        // A member who is not the leader cannot abandon the team quest, so its state is unchanged.
        asSecond("eq abandon tm/duty");
        assertEquals("tm/duty IN_PROGRESS [0]", state("tm/duty", "Player"));
        run("/eq abandon tm/duty");
        // The leader's abandon returns the quest to AVAILABLE.
        assertEquals("tm/duty AVAILABLE [0]", state("tm/duty", "Player"));

        // A team stage added through Second counts for the team's flag quest as seen by Player.
        run("/eq stage add banner Second team");
        ticks(20);
        assertEquals("tm/flag COMPLETED [1]", state("tm/flag", "Player"));
        // Removes the stage so later tests do not inherit it.
        run("/eq stage remove banner Second team");
        // A team stage given as a reward: a task on team stages sees it.
        run("/eq complete tm/rally");
        run("/eq claim tm/rally");
        ticks(20);
        assertEquals("so/answer COMPLETED [1]", state("so/answer", "Player"));
        // Clears the team stage the reward gave.
        run("/eq stage remove rallied Second team");
    }
}

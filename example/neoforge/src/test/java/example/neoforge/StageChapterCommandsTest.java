/*
 * Drives the stage and chapter-visibility commands against one game that holds the example's
 * content plus three chapters: gates, with a quest whose only task waits for stage gate_open;
 * secret, configured hidden; and vault, configured always_hidden. run sends a command as the
 * operator the class comment names, and runAs sends it at a chosen permission level. Both return
 * the reply lines. Each step checks the server's reply and also what ClientQuests reports, so the
 * state synced to the client is covered. The tests share the game, so the stage test removes both
 * stages it adds and the chapter test ends by showing gates again.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.util.List;
import java.util.Set;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq stage add|remove|list and /eq chapter show|hide|list, as an operator types them. */
class StageChapterCommandsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Arguments after EXAMPLE are pairs of a path in the game folder and its text; the order
        // values put gates, secret and vault after basics in the chapter list.
        start(EXAMPLE, "config/embersquesting/chapters/gates/chapter.json", "{\"title\": \"Gates\", \"order\": 1}",
                "config/embersquesting/chapters/gates/staged.json",
                "{\"title\": \"Staged\", \"tasks\": [{\"type\": \"stage\", \"stage\": \"gate_open\"}]}",
                "config/embersquesting/chapters/secret/chapter.json",
                "{\"title\": \"Secret\", \"order\": 2, \"visibility\": \"hidden\"}",
                "config/embersquesting/chapters/vault/chapter.json",
                "{\"title\": \"Vault\", \"order\": 3, \"visibility\": \"always_hidden\"}");
    }

    @Test
    void stagesAreAddedListedAndRemovedAndFeedStageTasks() {
        assertEquals(List.of("Added stage gate_open to Player"), run("/eq stage add gate_open"));
        // Adding a stage the player already holds leaves the set as it was and reports it.
        assertEquals(List.of("Player already has stage gate_open"), run("/eq stage add gate_open"));
        // The stage task sees it on the next periodic check, and the client gets the stage set.
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "gates/staged COMPLETED [1]", "stages [gate_open]"),
                run("/eq dump"));
        assertEquals(Set.of("gate_open"), ClientQuests.stages());

        // Team scope without a team mod is the player's own id, so the player scope removes it.
        assertEquals(List.of("Added stage crew to Player"), run("/eq stage add crew Player team"));
        // Without a name the sender's own stages are listed; crew comes before gate_open though it
        // was added later, so the list is not in insertion order.
        assertEquals(List.of("Stages of Player: [crew, gate_open]"), run("/eq stage list"));
        // Removing by player scope also clears what was added with team scope, since both scopes
        // resolve to the player's id here.
        assertEquals(List.of("Removed stage crew from Player"), run("/eq stage remove crew Player"));
        // The team scope now finds nothing to remove.
        assertEquals(List.of("Player does not have stage crew"), run("/eq stage remove crew Player team"));
        assertEquals(List.of("Removed stage gate_open from Player"), run("/eq stage remove gate_open"));
        // Naming the player explicitly gives the same result as the default target.
        assertEquals(List.of("Stages of Player: []"), run("/eq stage list Player"));
        // The client's stage set empties along with the server's.
        assertEquals(Set.of(), ClientQuests.stages());
    }

    @Test
    void aPlayerWithoutRightsMayOnlyListTheirOwnStages() {
        // Only the prefix is checked, because the stages listed depend on what other tests sharing
        // the game left behind.
        assertTrue(runAs(PermissionLevel.ALL, "/eq stage list").getFirst().startsWith("Stages of Player: "));
        // Without rights the target argument is refused as a parse error, not as a missing
        // permission.
        assertEquals(List.of("Incorrect argument for command", "...tage list Player<--[HERE]"),
                runAs(PermissionLevel.ALL, "/eq stage list Player"));
        // Each of these commands is rejected at its end; the third assertEquals argument names the
        // command when one fails.
        for (String command : List.of("eq stage add x", "eq stage remove x", "eq chapter list")) {
            assertEquals(List.of("Incorrect argument for command", command + "<--[HERE]"), runAs(PermissionLevel.ALL, "/" + command), command);
        }
    }

    @Test
    void chaptersAreShownAndHiddenPerPlayerButNotAlwaysHiddenOnes() {
        // The word after each id is the player's current state, and the configured visibility
        // follows in parentheses when it is not the default.
        assertEquals(List.of("Chapters shown to Player:", "basics shown", "gates shown", "secret hidden (hidden)",
                "vault hidden (always_hidden)"), run("/eq chapter list"));
        assertTrue(ClientQuests.chapterHidden("secret"));

        assertEquals(List.of("Showed chapter secret to Player"), run("/eq chapter show secret"));
        assertFalse(ClientQuests.chapterHidden("secret"));
        // Showing a chapter that is already shown changes nothing; @a reaches only Player here.
        assertEquals(List.of("Chapter secret was already shown to Player"), run("/eq chapter show secret @a"));
        assertEquals(List.of("Hid chapter gates from Player"), run("/eq chapter hide gates Player"));
        assertTrue(ClientQuests.chapterHidden("gates"));
        // secret is now shown to Player while its configured visibility stays hidden.
        assertEquals(List.of("Chapters shown to Player:", "basics shown", "gates hidden", "secret shown (hidden)",
                "vault hidden (always_hidden)"), run("/eq chapter list Player"));

        // always_hidden chapters refuse a per-player show.
        assertEquals(List.of("Chapter vault is always hidden"), run("/eq chapter show vault"));
        assertEquals(List.of("Unknown chapter: nowhere"), run("/eq chapter hide nowhere"));
        // Shows gates again so later tests sharing the game see it as configured.
        assertEquals(List.of("Showed chapter gates to Player"), run("/eq chapter show gates"));
    }
}

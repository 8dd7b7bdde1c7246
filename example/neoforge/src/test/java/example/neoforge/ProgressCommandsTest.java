/*
 * Runs /eq complete, /eq dump and /eq owner, both as the operator test player and at
 * PermissionLevel.ALL, and compares the output lines. A hidden quest that depends on another one
 * shows the difference: the operator's dump lists every quest, while the non-operator's lists only
 * what the player sees. Naming a player is refused for the non-operator.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq complete, /eq dump and /eq owner. */
class ProgressCommandsTest extends GameTest {
    /**
     * The test player's UUID, which is expected as both the solo owner and the team owner.
     */
    static final String UUID = "a01e3843-e521-3998-958a-f459800e4d11";

    @BeforeAll
    static void up() throws Exception {
        // s2 is hidden and needs s1, so it starts LOCKED and a plain player does not see it.
        start(EXAMPLE, "config/embersquesting/chapters/done/chapter.json", "{\"title\": \"Done\"}",
                "config/embersquesting/chapters/done/d1.json", "{\"title\": \"D1\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/secret/chapter.json", "{\"title\": \"Secret\"}",
                "config/embersquesting/chapters/secret/s1.json", "{\"title\": \"S1\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/secret/s2.json", "{\"title\": \"S2\", \"visibility\": \"hidden\","
                        + " \"deps\": {\"all\": [\"secret/s1\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    @Test
    void completeFinishesTheQuestOnceAndRefusesAnUnknownOne() {
        assertEquals(List.of("Completed quest done/d1 for Player"), run("/eq complete done/d1"));
        // A second completion, now naming the player, is refused as already complete.
        assertEquals(List.of("Quest done/d1 was already complete for Player"), run("/eq complete done/d1 Player"));
        assertEquals(List.of("Unknown quest: done/nope"), run("/eq complete done/nope"));
        // "[1]" is the checkmark task's progress shown in the dump.
        assertTrue(run("/eq dump").contains("done/d1 COMPLETED [1]"));
    }

    @Test
    void dumpShowsAnOperatorEveryQuestAndOthersWhatTheySee() {
        assertEquals(List.of("secret/s1 AVAILABLE", "secret/s2 LOCKED"), secret(run("/eq dump")));
        // Naming yourself gives the same dump as naming no one.
        assertEquals(run("/eq dump"), run("/eq dump Player"));
        // Without operator rights the hidden, locked s2 is left out.
        assertEquals(List.of("secret/s1 AVAILABLE"), secret(runAs(PermissionLevel.ALL, "/eq dump")));
        // For a non-operator the player argument is rejected as a parse error, with the position
        // marked.
        assertEquals(List.of("Incorrect argument for command", "eq dump Player<--[HERE]"),
                runAs(PermissionLevel.ALL, "/eq dump Player"));
    }

    @Test
    void ownerNamesTheTeamProviderAndEachScopesOwner() {
        // Line layout: provider name, then solo, team and server scopes, each followed by its
        // owner UUID.
        String line = "provider solo solo " + UUID + " team " + UUID + " server 00000000-0000-0000-0000-000000000000";
        assertEquals(List.of(line), run("/eq owner"));
        assertEquals(List.of(line), run("/eq owner Player"));
        assertEquals(List.of(line), runAs(PermissionLevel.ALL, "/eq owner"));
    }

    /**
     * Keeps only lines of the secret chapter, so quests from other chapters don't break the
     * comparison.
     */
    private static List<String> secret(List<String> dump) {
        return dump.stream().filter(line -> line.startsWith("secret/")).toList();
    }
}

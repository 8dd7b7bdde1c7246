/*
 * Checks which permission level each /eq command needs by running commands through runAs at a
 * chosen PermissionLevel and comparing the lines it returns. A command refused at that level comes
 * back as the parser's "Incorrect argument for command" line plus an echo ending in "<--[HERE]".
 * Refusals are asserted by that pair, while commands that get through succeed or fail on game
 * state instead.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.server.permissions.PermissionLevel;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The operator levels the /eq commands ask, with the player's commands run at a lower level. */
class CommandPermissionsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE);
    }

    @Test
    void aPlayerWithoutRightsIsRefusedTheOperatorCommands() {
        // Each operator command is tried at PermissionLevel.ALL and must be rejected with the
        // marker placed after its full text.
        for (String command : List.of("eq complete basics/first_steps", "eq reset all", "eq bank", "eq fail basics/first_steps Player death",
                "eq book give main", "eq purge", "eq reload", "eq validate", "eq watch", "eq match")) {
            assertEquals(List.of("Incorrect argument for command", command + "<--[HERE]"), runAs(PermissionLevel.ALL, "/" + command), command);
        }
    }

    @Test
    void aPlayerWithoutRightsActsOnlyOnThemselves() {
        // These commands parse at ALL and report only on the caller's own state: the quest is
        // neither complete nor acceptable, and nothing is there to claim.
        assertEquals(List.of("Quest basics/first_steps is not complete"), runAs(PermissionLevel.ALL, "/eq claim basics/first_steps"));
        assertEquals(List.of("Claimed 0 quests"), runAs(PermissionLevel.ALL, "/eq claimall"));
        assertEquals(List.of("Could not accept quest basics/first_steps"), runAs(PermissionLevel.ALL, "/eq accept basics/first_steps"));
        assertEquals(List.of("Could not abandon quest basics/first_steps"), runAs(PermissionLevel.ALL, "/eq abandon basics/first_steps"));
        assertEquals(List.of("Unknown book: nope"), runAs(PermissionLevel.ALL, "/eq open nope"));
        for (String command : List.of("eq accept basics/first_steps Player", "eq abandon basics/first_steps Player", "eq open main Player")) {
            // Forms naming another player are refused too. The echo keeps only the last 16
            // characters after "...", e.g. "eq open main Player" is 19 characters, so substring(3)
            // gives "open main Player".
            assertEquals(List.of("Incorrect argument for command", "..." + command.substring(command.length() - 16) + "<--[HERE]"),
                    runAs(PermissionLevel.ALL, "/" + command), command);
        }
    }

    @Test
    void purgeAsksForAdminsAndReloadForGamemasters() {
        // Each pair brackets a threshold: purge fails at GAMEMASTERS but runs at ADMINS, and
        // reload fails at MODERATORS but runs at GAMEMASTERS.
        assertEquals(List.of("Incorrect argument for command", "eq purge<--[HERE]"), runAs(PermissionLevel.GAMEMASTERS, "/eq purge"));
        assertEquals(List.of("Removed 0 progress entries"), runAs(PermissionLevel.ADMINS, "/eq purge"));
        assertEquals(List.of("Incorrect argument for command", "eq reload<--[HERE]"), runAs(PermissionLevel.MODERATORS, "/eq reload"));
        assertEquals(List.of("Reloaded 1 quests"), runAs(PermissionLevel.GAMEMASTERS, "/eq reload"));
    }
}

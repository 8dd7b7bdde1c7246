/*
 * Runs the host example in its own JVM with five input lines and checks its exit code, its
 * start-up log lines and what each command printed, read by index through Game.after.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The README's way: the host example in a JVM of its own, the README's lines on its standard input, then a mistyped one. */
class StdinTest {
    @Test
    void startsAndPlaysAQuestFromAvailableToClaimed() throws Exception {
        // The first four lines take the quest from available through completed to claimed, which
        // gives 3 emeralds; the last misspells complete, so its output is the parser's error.
        Game game = Game.play(GameTest.EXAMPLE, "/eq dump", "/eq complete basics/first_steps", "/eq claim basics/first_steps",
                "/eq dump", "/eq compelte basics/first_steps");
        // The whole output is the failure message, so a failed start shows what the game printed.
        assertEquals(0, game.exitCode(), String.join("\n", game.output()));
        assertTrue(game.output().contains("[main] INFO embersquesting - Ember's Questing 1.0.0 initializing on Fabric"));
        assertTrue(game.output().contains("[main] INFO embersquesting - Loaded 1 quests in 1 chapters, 0 problems"));
        assertEquals(List.of(GameTest.OWNERS, "basics/first_steps AVAILABLE", "stages []"), game.after(0));
        assertEquals(List.of("Completed quest basics/first_steps for Player"), game.after(1));
        assertEquals(List.of("Claimed the rewards of quest basics/first_steps", "Inventory: 3 minecraft:emerald"), game.after(2));
        assertEquals(List.of(GameTest.OWNERS, "basics/first_steps COMPLETED [1] claimed", "stages []"), game.after(3));
        assertEquals(List.of("Incorrect argument for command", "eq compelte basics/first_steps<--[HERE]"), game.after(4));
    }
}

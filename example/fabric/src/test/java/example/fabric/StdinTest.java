package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

/** The README's way: the host example in a JVM of its own, lines on its standard input. */
class StdinTest {
    @Test
    void startsAndRunsInputLines() throws Exception {
        Game game = Game.play(GameTest.EXAMPLE, "/eq dump", "/eq compelte basics/first_steps");
        assertEquals(0, game.exitCode(), String.join("\n", game.output()));
        assertTrue(game.output().contains("[main] INFO embersquesting - Ember's Questing 1.0.0 initializing on Fabric"));
        assertTrue(game.output().contains("[main] INFO embersquesting - Loaded 1 quests in 1 chapters, 0 problems"));
        assertEquals(List.of(GameTest.OWNERS, "basics/first_steps AVAILABLE", "stages []"), game.after(0));
        assertEquals(List.of("Incorrect argument for command", "eq compelte basics/first_steps<--[HERE]"), game.after(1));
    }
}

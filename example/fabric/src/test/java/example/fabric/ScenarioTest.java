package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class ScenarioTest {
    private static final String OWNERS = "owners solo=a01e3843-e521-3998-958a-f459800e4d11 "
            + "team=a01e3843-e521-3998-958a-f459800e4d11 server=00000000-0000-0000-0000-000000000000";

    @Test
    void questGoesFromAvailableToCompletedToClaimed() throws Exception {
        Game game = Game.play(Path.of("../game"), "/eq dump", "/eq complete basics/first_steps",
                "/eq claim basics/first_steps", "/eq dump", "/eq compelte basics/first_steps");
        assertEquals(0, game.exitCode(), String.join("\n", game.output()));
        assertTrue(game.output().contains("[main] INFO embersquesting - Ember's Questing 1.0.0 initializing on Fabric"));
        assertTrue(game.output().contains("[main] INFO embersquesting - Loaded 1 quests in 1 chapters, 0 problems"));
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "stages []"), game.after(0));
        assertEquals(List.of("Completed quest basics/first_steps for Player"), game.after(1));
        assertEquals(List.of("Claimed the rewards of quest basics/first_steps", "Inventory: 3 minecraft:emerald"), game.after(2));
        assertEquals(List.of(OWNERS, "basics/first_steps COMPLETED [1] claimed", "stages []"), game.after(3));
        assertEquals(List.of("Incorrect argument for command", "eq compelte basics/first_steps<--[HERE]"), game.after(4));
    }
}

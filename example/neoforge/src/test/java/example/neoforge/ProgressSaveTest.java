package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Quest progress in the world's saved data, across restarts of the game, and the old file moved over. */
class ProgressSaveTest {
    static final String PROGRESS = "world/data/embersquesting/progress.dat";

    @Test
    void progressIsReadBackAfterARestart() throws Exception {
        Game first = Game.play(GameTest.EXAMPLE, "/eq complete basics/first_steps", "/eq claim basics/first_steps");
        assertTrue(Files.exists(first.folder().resolve(PROGRESS)));
        Game second = Game.play(first.folder(), "/eq dump");
        assertEquals(List.of(GameTest.OWNERS, "basics/first_steps COMPLETED [1] claimed", "stages []"), second.after(0));
    }

    @Test
    void legacyProgressFileIsMigrated() throws Exception {
        Game first = Game.play(GameTest.EXAMPLE, "/eq complete basics/first_steps");
        Path data = first.folder().resolve("world/data");
        Files.move(data.resolve("embersquesting/progress.dat"), data.resolve("embersquesting_progress.dat"));
        Game second = Game.play(first.folder(), "/eq dump");
        assertEquals(List.of(GameTest.OWNERS, "basics/first_steps COMPLETED [1]", "stages []"), second.after(0));
        assertTrue(Files.exists(second.folder().resolve(PROGRESS)), "written in the new place");
    }
}

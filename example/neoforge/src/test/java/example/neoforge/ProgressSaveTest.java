package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Quest progress in the world's saved data, across restarts of the game, and the old file moved over. */
class ProgressSaveTest {
    /**
     * This path is relative to the game folder. OwnerDataSaveTest reads the same file.
     */
    static final String PROGRESS = "world/data/embersquesting/progress.dat";

    @Test
    void progressIsReadBackAfterARestartAndFromTheLegacyFile() throws Exception {
        // Each Game.play is a separate run. A run started on the same folder reads what the one
        // before it saved.
        Game first = Game.play(GameTest.EXAMPLE, "/eq complete basics/first_steps", "/eq claim basics/first_steps");
        assertTrue(Files.exists(first.folder().resolve(PROGRESS)));
        // Expected dump: the owners line, the quest completed and claimed, and no stages.
        List<String> dump = List.of(GameTest.OWNERS, "basics/first_steps COMPLETED [1] claimed", "stages []");
        Game second = Game.play(first.folder(), "/eq dump");
        assertEquals(dump, second.after(0));

        // A world saved by an older version keeps its progress in data/embersquesting_progress.dat.
        Path data = second.folder().resolve("world/data");
        // Under the old name the file must be read back, and then written again under PROGRESS.
        Files.move(data.resolve("embersquesting/progress.dat"), data.resolve("embersquesting_progress.dat"));
        Game third = Game.play(second.folder(), "/eq dump");
        assertEquals(dump, third.after(0));
        assertTrue(Files.exists(third.folder().resolve(PROGRESS)), "written in the new place");
    }
}

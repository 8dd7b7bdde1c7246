/*
 * Checks that a data pack's quests are picked up only when Fabric reports a reload as successful,
 * and that only then the server warns of their problems. The reload helper reloads resources and
 * then fires Fabric's end-of-reload event with the given outcome, so the same new files meet a
 * failed and then a successful reload.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A data pack reload as Fabric ends it: the quests reload and gamemasters hear of the problems, only on success. */
class FabricReloadTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE);
    }

    static void reload(boolean success) {
        game.server.reloadResources();
        ServerLifecycleEvents.END_DATA_PACK_RELOAD.invoker().endDataPackReload(game.server, game.server.getResourceManager(), success);
    }

    @Test
    void aSuccessfulReloadLoadsThePacksQuestsAndWarns() throws Exception {
        // A pack chapter under the world's datapacks: gem is valid, bad names an unknown task type
        // and is the one problem warned of, and it does not appear in the dump.
        Path chapter = Files.createDirectories(folder.resolve("world/datapacks/extra/data/extra/embersquesting/chapters/found"));
        Files.writeString(chapter.resolve("chapter.json"), "{\"title\": \"Found\"}");
        Files.writeString(chapter.resolve("gem.json"), "{\"title\": \"Gem\", \"tasks\": [{\"type\": \"checkmark\"}]}");
        Files.writeString(chapter.resolve("bad.json"), "{\"title\": \"Bad\", \"tasks\": [{\"type\": \"no_such_task\"}]}");

        // A failed reload tells nothing and leaves the dump as it was at start.
        assertEquals(List.of(), told(() -> reload(false)));
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "stages []"), run("/eq dump"));

        assertEquals(List.of("The quests have 1 problems, see /eq validate"), told(() -> reload(true)));
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "found/gem AVAILABLE", "stages []"), run("/eq dump"));
    }
}

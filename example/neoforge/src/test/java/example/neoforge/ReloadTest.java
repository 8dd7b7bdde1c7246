/*
 * Checks how saved progress is reconciled with a chapter that is reloaded from disk. The suite
 * starts a game with three quests, each holding one custom task of count 3. The test gives each
 * quest one unit of progress and then rewrites the folder: one task's count is raised, one file is
 * deleted, and a new file carries an alias naming the deleted quest's id. After /eq reload, the
 * dump shows which progress was kept, which was reset and which was carried over.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.server.QuestApi;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Progress reconciled with a reloaded book: changed tasks start over, renamed quests keep theirs through aliases. */
class ReloadTest extends GameTest {
    static final Path CHAPTER = Path.of("config/embersquesting/chapters/rl");

    /**
     * The quest's title is the id and its single custom task is "test:" + id. extra is spliced in
     * raw before "tasks", so when it is not empty it must end with a comma and a space, as the
     * aliases argument does.
     */
    static String quest(String id, int count, String extra) {
        return "{\"title\": \"" + id + "\", " + extra + "\"tasks\": [{\"type\": \"custom\", \"id\": \"test:" + id + "\", \"count\": " + count + "}]}";
    }

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, CHAPTER + "/chapter.json", "{\"title\": \"Reload\"}",
                CHAPTER + "/keep.json", quest("keep", 3, ""),
                CHAPTER + "/change.json", quest("change", 3, ""),
                CHAPTER + "/old.json", quest("old", 3, ""));
    }

    @Test
    void reloadResetsChangedTasksAndFoldsAliases() throws Exception {
        // Each quest gets one unit, so all three are IN_PROGRESS [1] before the reload. Afterwards
        // the expected dump shows change back at AVAILABLE [0] because its count went from 3 to 4,
        // keep untouched, and new holding old's unit through the alias rl/old.
        for (String id : List.of("keep", "change", "old")) QuestApi.progress(game.player, "test:" + id, 1);
        Files.writeString(folder.resolve(CHAPTER + "/change.json"), quest("change", 4, ""));
        Files.delete(folder.resolve(CHAPTER + "/old.json"));
        Files.writeString(folder.resolve(CHAPTER + "/new.json"), quest("old", 3, "\"aliases\": [\"rl/old\"], "));
        run("/eq reload");
        // Only rl/ lines are kept, and they are sorted, so quests from other chapters and the
        // dump's own order cannot affect the comparison.
        assertEquals(List.of("rl/change AVAILABLE [0]", "rl/keep IN_PROGRESS [1]", "rl/new IN_PROGRESS [1]"),
                run("/eq dump").stream().filter(line -> line.startsWith("rl/")).sorted().toList());
    }
}

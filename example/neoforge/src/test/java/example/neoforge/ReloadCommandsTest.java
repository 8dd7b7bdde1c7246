/*
 * Checks the reload, purge, validate and watch commands on a book with two chapters that each hold
 * a quest with an unknown task type. The tests compare command output line for line, and the
 * validate test also reads problems.txt from the config folder. The watch test edits a file on
 * disk and ticks until the reload message appears.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq reload, /eq purge, /eq validate and /eq watch, over a book with two broken quests. */
class ReloadCommandsTest extends GameTest {
    static final String CHAPTERS = "config/embersquesting/chapters/";
    static final String CHECK = "{\"title\": \"Q\", \"tasks\": [{\"type\": \"checkmark\"}]}";
    /**
     * Expected validate lines for the two bad quests. The path ends at tasks[0], the entry with
     * type nope.
     */
    static final String BROKEN = "config/embersquesting/chapters/broken/bad.json: tasks[0]: Unknown task type: nope";
    static final String WORSE = "config/embersquesting/chapters/worse/bad.json: tasks[0]: Unknown task type: nope";

    @BeforeAll
    static void up() throws Exception {
        String bad = "{\"title\": \"Bad\", \"tasks\": [{\"type\": \"nope\"}]}";
        // Both broken chapters use the same bad quest body, so their problem lines differ only in
        // the folder name.
        start(EXAMPLE, CHAPTERS + "keep/chapter.json", "{\"title\": \"Keep\"}", CHAPTERS + "keep/k1.json", CHECK,
                CHAPTERS + "gone/chapter.json", "{\"title\": \"Gone\"}", CHAPTERS + "gone/old.json", CHECK,
                CHAPTERS + "broken/chapter.json", "{\"title\": \"Broken\"}", CHAPTERS + "broken/bad.json", bad,
                CHAPTERS + "worse/chapter.json", "{\"title\": \"Worse\"}", CHAPTERS + "worse/bad.json", bad);
    }

    // Takes one quest away and adds another, so the book keeps its size for the other tests.
    @Test
    void reloadReadsTheFilesAgainAndPurgeDropsProgressNoQuestClaims() throws Exception {
        // Completing gone/old before its file is deleted leaves progress behind for a quest that
        // no longer exists.
        run("/eq complete gone/old");
        Files.delete(folder.resolve(CHAPTERS + "gone/old.json"));
        Files.writeString(folder.resolve(CHAPTERS + "keep/k2.json"), CHECK);
        // The reload still reports the two unknown task types as problems.
        assertEquals(List.of("Reloaded 3 quests with 2 problems, see /eq validate"), run("/eq reload"));
        assertTrue(run("/eq dump").contains("keep/k2 AVAILABLE"));
        // The first purge drops the stale gone/old entry, and a second purge finds nothing left to
        // drop.
        assertEquals(List.of("Removed 1 progress entries"), run("/eq purge"));
        assertEquals(List.of("Removed 0 progress entries"), run("/eq purge"));
    }

    @Test
    void validateWritesEveryProblemAndListsThoseInTheFilteredFolders() throws Exception {
        // An unfiltered validate lists every problem, then a summary, then the file it wrote.
        assertEquals(List.of(BROKEN, WORSE, "2 problems in 3 quests", "All problems: problems.txt"), run("/eq validate"));
        Path problems = folder.resolve("config/embersquesting/problems.txt");
        assertEquals(List.of(BROKEN, WORSE), Files.readAllLines(problems));
        // A folder filter prints only the matching problems and a count of how many matched out of
        // all of them.
        assertEquals(List.of(WORSE, "1 of 2 problems match worse", "All problems: problems.txt"), run("/eq validate worse"));
        // Whole path segments only: "wor" is no folder.
        assertEquals(List.of("0 of 2 problems match wor", "All problems: problems.txt"), run("/eq validate wor"));
        // The filtered runs leave problems.txt holding every problem, not only the matched ones.
        assertEquals(List.of(BROKEN, WORSE), Files.readAllLines(problems));
    }

    @Test
    void watchReloadsWhenAQuestFileChanges() throws Exception {
        // Turning watch on reports how many folders it follows.
        assertEquals(List.of("Watching 7 folders"), run("/eq watch on"));
        Files.writeString(folder.resolve(CHAPTERS + "keep/k1.json"), CHECK.replace("\"Q\"", "\"Renamed\""));
        // Polls up to 100 times, sleeping 100 ms and running one tick per round, until a tick
        // produces output. That is about ten seconds at most.
        List<String> said = List.of();
        for (int i = 0; i < 100 && said.isEmpty(); i++) {
            Thread.sleep(100);
            said = ticks(1);
        }
        // The watcher reports how many files changed, then the reload message.
        assertEquals(List.of("1 changed: Reloaded 3 quests with 2 problems, see /eq validate"), said);
        assertEquals(List.of("Stopped watching quest files"), run("/eq watch off"));
        // With no argument, watch toggles: it turns on after being off, then off again.
        assertEquals(List.of("Watching 7 folders"), run("/eq watch"));
        assertEquals(List.of("Stopped watching quest files"), run("/eq watch"));
    }
}

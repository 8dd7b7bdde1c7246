/*
 * Exercises every form of /eq reset against quests in player, team and server scoped chapters and
 * in a separate book. All six quests are completed first. Each reset form is then checked by its
 * reply, which names the scope and the number of entries. The expected replies show that a
 * server-scoped chapter is reset "for everyone" even when a player is named, and that unknown
 * books and chapters are reported by name. Finally reset all @a is shown through the full dump to
 * have cleared everything, including the team quest that no earlier reset touched.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq reset in each form; one test, as reset all reaches every quest. */
class ResetCommandTest extends GameTest {
    /**
     * Shared body for every quest: one checkmark task, so /eq complete finishes it at once.
     */
    static final String CHECK = "{\"title\": \"Q\", \"tasks\": [{\"type\": \"checkmark\"}]}";

    @BeforeAll
    static void up() throws Exception {
        // crew is team scoped, world is server scoped and the rest use the default. The chapter
        // gamma belongs to the book side, so resetting that book reaches it.
        start(EXAMPLE, "config/embersquesting/chapters/alpha/chapter.json", "{\"title\": \"Alpha\"}",
                "config/embersquesting/chapters/alpha/a1.json", CHECK,
                "config/embersquesting/chapters/alpha/a2.json", CHECK,
                "config/embersquesting/chapters/beta/chapter.json", "{\"title\": \"Beta\"}",
                "config/embersquesting/chapters/beta/b1.json", CHECK,
                "config/embersquesting/chapters/crew/chapter.json", "{\"title\": \"Crew\", \"scope\": \"team\"}",
                "config/embersquesting/chapters/crew/c1.json", CHECK,
                "config/embersquesting/chapters/world/chapter.json", "{\"title\": \"World\", \"scope\": \"server\"}",
                "config/embersquesting/chapters/world/w1.json", CHECK,
                "config/embersquesting/books/side/book.json", "{\"title\": \"Side\"}",
                "config/embersquesting/books/side/chapters/gamma/chapter.json", "{\"title\": \"Gamma\"}",
                "config/embersquesting/books/side/chapters/gamma/g1.json", CHECK);
    }

    @Test
    void resetClearsAQuestChapterBookOrEverything() {
        for (String quest : List.of("alpha/a1", "alpha/a2", "beta/b1", "crew/c1", "world/w1", "gamma/g1")) {
            run("/eq complete " + quest);
        }
        assertEquals(List.of("Reset quest alpha/a1 for Player (1 entry)"), run("/eq reset quest alpha/a1"));
        assertEquals(List.of("Reset quest alpha/a2 for Player (1 entry)"), run("/eq reset quest alpha/a2 Player"));
        assertEquals(List.of("Reset chapter beta for Player (1 entry)"), run("/eq reset chapter beta"));
        assertEquals(List.of("Reset chapter world for everyone (1 entry)"), run("/eq reset chapter world Player"));
        assertEquals(List.of("Reset book side for Player (1 entry)"), run("/eq reset book side"));
        assertEquals(List.of("Unknown book: nope"), run("/eq reset book nope"));
        assertEquals(List.of("Unknown chapter: nope"), run("/eq reset chapter nope"));
        run("/eq complete alpha/a1");
        run("/eq complete alpha/a2");
        // The same reset without the "quest" keyword, after completing both quests again.
        assertEquals(List.of("Reset quest alpha/a1 for Player (1 entry)"), run("/eq reset alpha/a1"));
        assertEquals(List.of("Reset quest alpha/a2 for Player (1 entry)"), run("/eq reset alpha/a2 Player"));
        assertEquals(List.of("Reset all quests for Player and everyone (1 entry)"), run("/eq reset all @a"));
        // OWNERS and basics/first_steps come from the shared setup. crew/c1 shows AVAILABLE only
        // because reset all also reached the team's progress.
        assertEquals(List.of(OWNERS, "alpha/a1 AVAILABLE", "alpha/a2 AVAILABLE", "basics/first_steps AVAILABLE",
                "beta/b1 AVAILABLE", "crew/c1 AVAILABLE", "world/w1 AVAILABLE", "gamma/g1 AVAILABLE", "stages []"),
                run("/eq dump"));
    }
}

/*
 * Calls QuestApi directly and checks its effects through /eq dump, the quest screen and the client
 * sound manager. Four one-checkmark quests spread over chapters a and b and book extra's chapter x
 * are completed, then reset by chapter, by book and all at once. A hidden chapter is shown. A book
 * is opened. Celebrations use the default fireworks, a chapter's own sound, or the book's sound
 * when the chapter has none.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.server.QuestApi;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The public API's resets of a chapter, a book or everything, chapter showing, book opening and celebrations (the rest: ApiTest). */
class QuestApiTest extends GameTest {
    /**
     * A single checkmark task, enough for /eq complete to finish the quest.
     */
    private static final String TICK = "\"tasks\": [{\"type\": \"checkmark\"}]";

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/chapters/a/chapter.json", "{\"title\": \"A\"}",
                "config/embersquesting/chapters/a/one.json", "{\"title\": \"One\", " + TICK + "}",
                "config/embersquesting/chapters/a/two.json", "{\"title\": \"Two\", " + TICK + "}",
                "config/embersquesting/chapters/b/chapter.json", "{\"title\": \"B\", "
                        + "\"celebration\": {\"sound\": \"minecraft:ui.toast.challenge_complete\"}}",
                "config/embersquesting/chapters/b/three.json", "{\"title\": \"Three\", " + TICK + "}",
                "config/embersquesting/chapters/attic/chapter.json", "{\"title\": \"Attic\", \"visibility\": \"hidden\"}",
                "config/embersquesting/books/extra/book.json", "{\"title\": \"Extra\", "
                        + "\"celebration\": {\"sound\": \"minecraft:block.note_block.bell\"}}",
                "config/embersquesting/books/extra/chapters/x/chapter.json", "{\"title\": \"X\"}",
                "config/embersquesting/books/extra/chapters/x/four.json", "{\"title\": \"Four\", " + TICK + "}");
    }

    /**
     * Takes the id before the first space of each COMPLETED line, e.g. "b/three COMPLETED [1]"
     * gives "b/three".
     */
    static List<String> done() {
        return run("/eq dump").stream().filter(line -> line.contains(" COMPLETED")).map(line -> line.substring(0, line.indexOf(' '))).toList();
    }

    @Test
    void resetsTakeAChapterABookOrEverything() {
        for (String quest : List.of("a/one", "a/two", "b/three", "x/four")) run("/eq complete " + quest);
        // Returns how many quests were reset: a/one and a/two.
        assertEquals(2, QuestApi.resetChapter(game.player, "a"));
        assertEquals(List.of("b/three", "x/four"), done());
        // Book extra holds only x/four, so the count is 1.
        assertEquals(1, QuestApi.resetBook(game.player, "extra"));
        assertEquals(List.of("b/three"), done());
        // Its return is not checked; done() shows that nothing is left.
        QuestApi.resetAll(game.player);
        assertEquals(List.of(), done());
    }

    @Test
    void chaptersAreShownAndBooksOpened() {
        assertTrue(QuestApi.isChapterHidden(game.player, "attic"));
        // Returns true when the chapter became shown.
        assertTrue(QuestApi.showChapter(game.player, "attic"));
        assertFalse(QuestApi.isChapterHidden(game.player, "attic"));
        // Clears any screen so the check below sees the screen the open call produced.
        game.mc.setScreen(null);
        QuestApi.open(game.player, "extra");
        // One tick carries the server's request over to the client.
        ticks(1);
        assertEquals("extra", QuestScreen.book());
        // Closes the screen so later tests start without one.
        game.mc.setScreen(null);
    }

    @Test
    void celebrationsPlayForThePlayer() {
        // Sounds the client has played; before marks where this test's sounds begin.
        var played = game.mc.getSoundManager().played;
        int before = played.size();
        QuestApi.celebrate(game.player);
        // Twenty ticks give the default fireworks time to sound.
        ticks(20);
        assertTrue(played.subList(before, played.size()).stream().anyMatch(s -> s.getLocation().getPath().contains("firework")));
        // Chapter b declares its own celebration sound.
        QuestApi.celebrate(game.player, "b");
        ticks(1);
        assertEquals("minecraft:ui.toast.challenge_complete", played.getLast().getLocation().toString());
        QuestApi.celebrate(game.player, "x");
        ticks(1);
        assertEquals("minecraft:block.note_block.bell", played.getLast().getLocation().toString(), "the book's, as the chapter has none");
    }
}

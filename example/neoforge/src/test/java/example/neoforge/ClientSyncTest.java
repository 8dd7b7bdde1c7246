/*
 * Checks what the server's messages become on the client: HUD toasts and a sound for progress, a
 * status list that follows completions and reloads, and refusals shown in chat or as a dialog over
 * the open book. The chapters written in up give a chain of three quests, the last one hidden
 * until the one before it is done, plus one quest that is not complete and so cannot be claimed.
 * The hud helper ticks the HUD's UI itself before reading its texts.
 */
package example.neoforge;

import static example.neoforge.EditorTest.CHAPTERS;
import static example.neoforge.Ui.dialog;
import static example.neoforge.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestHud;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** What the server sends the client, as the player sees it: the book, progress as toasts, refusals. */
class ClientSyncTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Second depends on First and Secret on Second. Secret is hidden, so it stays out of the
        // status until Second is done.
        start(EXAMPLE,
                CHAPTERS + "sync/chapter.json", "{\"title\": \"Sync\"}",
                CHAPTERS + "sync/first.json", "{\"title\": \"First\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                CHAPTERS + "sync/second.json", "{\"title\": \"Second\", \"deps\": {\"all\": [\"sync/first\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                CHAPTERS + "sync/secret.json", "{\"title\": \"Secret\", \"visibility\": \"hidden\", \"deps\": {\"all\": [\"sync/second\"]}, "
                        + "\"tasks\": [{\"type\": \"checkmark\"}]}",
                CHAPTERS + "refuse/chapter.json", "{\"title\": \"Refuse\"}",
                CHAPTERS + "refuse/held.json", "{\"title\": \"Held\", \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    /** What the HUD layer shows this frame, its UI ticked as the game ticks a shown HUD. */
    private static List<String> hud() {
        var hud = QuestHud.INSTANCE.getModularUI();
        hud.tick();
        return texts(hud.ui.rootElement);
    }

    @Test
    void progressComesAsToastsAndRevealsWithheldQuests() {
        game.mc.setScreen(null);
        run("/eq complete sync/first");
        // Completing First shows its own toast and an unlock toast for Second, the quest it freed.
        assertEquals(List.of("Quest complete", "First", "Quest unlocked", "Second"), hud());
        assertEquals("minecraft:entity.player.levelup", game.mc.getSoundManager().played.getLast().getLocation().toString());
        // The hidden quest is kept from the client until it is revealed, then announced.
        assertTrue(run("/eq status").stream().noneMatch(line -> line.startsWith("sync/secret")));
        run("/eq complete sync/second");
        assertTrue(run("/eq status").contains("sync/secret AVAILABLE"));
    }

    @Test
    void bookFollowsReloads() throws Exception {
        // A new quest file is written while the game runs, and after /eq reload the status lists
        // it.
        Files.writeString(folder.resolve(CHAPTERS + "sync/third.json"), "{\"title\": \"Third\"}");
        run("/eq reload");
        assertTrue(run("/eq status").contains("sync/third AVAILABLE"));
    }

    @Test
    void refusalGoesToChatOrToTheOpenBook() {
        game.mc.setScreen(null);
        // With the book closed, the refusal comes back as the chat line that ticks returns.
        ClientQuests.claim("refuse/held", -1);
        assertEquals(List.of("This quest is not complete"), ticks(1));
        run("/eq");
        // With the book open, the same refusal shows as a dialog instead of a chat line.
        ClientQuests.claim("refuse/held", -1);
        ticks(1);
        assertEquals(List.of("Refused", "This quest is not complete", "gui.ok"), texts(dialog()));
    }
}

/*
 * Drives the buttons in a quest's description on the client and checks what each click action
 * does: open a quest, chapter or book, track a quest, suggest a command, copy, and open a link
 * after a confirmation. It also covers a one-time button and a button gated by a server
 * requirement. The nav quest holds nine buttons, each pointing at the target quest, the other
 * chapter or the side book written in the same setup. Every test begins on that quest through the
 * per-test hook, and presses a button by its label, then lets one tick pass.
 */
package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.ClickActions;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.quest.content.HasActions;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConfirmLinkScreen;
import net.minecraft.util.Util;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The click actions a quest's buttons take on the client, and a button the server holds back until its requirement is met. */
class ClickActionsTest extends GameTest {
    private static final String CL = "config/embersquesting/chapters/cl/";

    @BeforeAll
    static void up() throws Exception {
        // The values "target" and "other" are bare ids. The tests expect "target" to resolve to
        // cl/target, the quest in the nav quest's own chapter.
        start(EXAMPLE, CL + "chapter.json", "{\"title\": \"Clicks\"}",
                CL + "target.json", "{\"title\": \"Target\", \"x\": 2, \"tasks\": [{\"type\": \"checkmark\"}]}",
                CL + "nav.json", """
                        {"title": "Nav", "tasks": [{"type": "checkmark"}], "description": [{"type": "button", "buttons": [
                          {"label": "Quest", "click": {"action": "open_quest", "value": "target"}},
                          {"label": "Chapter", "click": {"action": "open_chapter", "value": "other"}},
                          {"label": "Book", "click": {"action": "open_book", "value": "side"}},
                          {"label": "Track", "click": {"action": "track_quest", "value": "target"}},
                          {"label": "Chat", "click": {"action": "suggest_command", "value": "/eq status"}},
                          {"label": "Copy", "click": {"action": "copy", "value": "hello"}},
                          {"label": "Site", "click": {"action": "open_url", "value": "https://example.com/quests"}},
                          {"label": "Token", "click": {"action": "copy", "value": "token", "once": true}},
                          {"label": "Door", "click": {"action": "open_quest", "value": "target",
                                                      "require": {"type": "stage", "stage": "key"}}}]}]}""",
                "config/embersquesting/chapters/other/chapter.json", "{\"title\": \"Other\"}",
                "config/embersquesting/chapters/other/far.json", "{\"title\": \"Far\"}",
                "config/embersquesting/books/side/book.json", "{\"title\": \"Side\"}",
                "config/embersquesting/books/side/chapters/lore/chapter.json", "{\"title\": \"Lore\"}");
    }

    /** Each test starts on the quest with the buttons. */
    @BeforeEach
    void open() {
        // Closing any screen left by a previous test (a dialog, chat or link prompt) before
        // selecting the quest again means each test finds the buttons on a fresh quest screen.
        game.mc.setScreen(null);
        QuestScreen.select("cl/nav");
    }

    static void press(String label) {
        click(find("button", label));
        // One tick lets the action run before the caller checks the result.
        ticks(1);
    }

    @Test
    void buttonsOpenQuestsChaptersAndBooks() {
        press("Quest");
        assertEquals(List.of("Target"), texts(find("#eq_panel_title")));
        // Each navigation moves away from the nav quest, so it is selected again before the next
        // button is pressed.
        QuestScreen.select("cl/nav");
        press("Chapter");
        assertEquals(List.of("Other"), texts(find("#eq_title")));
        QuestScreen.select("cl/nav");
        press("Book");
        assertEquals("side", QuestScreen.book());
    }

    @Test
    void buttonsTrackSuggestCopyAndAskBeforeOpeningALink() {
        press("Track");
        assertTrue(ClientPins.contains("cl/target"));
        press("Copy");
        assertEquals("hello", game.mc.keyboardHandler.getClipboard());
        press("Site");
        var confirm = assertInstanceOf(ConfirmLinkScreen.class, game.mc.gui.screen());
        assertEquals("https://example.com/quests", confirm.url);
        // Accepting the prompt is what opens the link. Afterwards the quest screen comes back
        // rather than the prompt staying open.
        confirm.callback.accept(true);
        assertEquals("https://example.com/quests", Util.getPlatform().lastOpened());
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen(), "back to the book");
        press("Chat");
        assertEquals("/eq status", assertInstanceOf(ChatScreen.class, game.mc.gui.screen()).initial);
    }

    @Test
    void aOnceButtonWorksOnceAndTheClientRemembersIt() throws Exception {
        press("Token");
        assertEquals("token", game.mc.keyboardHandler.getClipboard());
        // Clearing the clipboard means the second press can only be seen by the clipboard staying
        // empty.
        game.mc.keyboardHandler.setClipboard("");
        press("Token");
        assertEquals("", game.mc.keyboardHandler.getClipboard());
        // The use is written to used_actions.json under a key that starts with the quest id and a
        // #, which is how it carries across sessions.
        assertTrue(Files.readString(folder.resolve("config/embersquesting/used_actions.json")).contains("cl/nav#"));
    }

    @Test
    void aRequiredConditionHoldsTheButtonBackUntilTheServerSeesItMet() throws InterruptedException {
        var door = find("button", "Door");
        // The stage "key" is not set yet, so the button is shown inactive.
        assertFalse(door.isActive());
        // A client that clicks anyway is refused by the server.
        var quest = ClientQuests.book().quest("cl/nav");
        // Index 8 is the ninth button in the list, Door. Running its action directly skips the
        // inactive button, the way a client that clicks anyway would.
        ClickActions.run(quest.id(), quest.chapter(), ((HasActions) quest.description().getFirst().right().orElseThrow()).actions().get(8));
        ticks(1);
        // The server's refusal arrives as a dialog with a title, the reason and an OK button.
        assertEquals(List.of("Refused", "You do not meet the requirements", "gui.ok"), texts(Ui.dialog()));
        // The dialog is closed and the quest selected again so that Door can be looked up on the
        // quest screen.
        game.mc.setScreen(null);
        QuestScreen.select("cl/nav");

        run("/eq stage add key");
        // Gives the stage change time to reach the client before the button is looked up again.
        Thread.sleep(600);
        door = find("button", "Door");
        assertTrue(door.isActive());
        press("Door");
        assertEquals(List.of("Target"), texts(find("#eq_panel_title")));
    }
}

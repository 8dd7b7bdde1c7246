package example.neoforge;

import static example.neoforge.Ui.all;
import static example.neoforge.Ui.click;
import static example.neoforge.Ui.dialog;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.root;
import static example.neoforge.Ui.texts;
import static example.neoforge.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;

import dev.pellatec.embersquesting.client.ui.QuestHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.world.WorldView;

import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The quest screen as a player uses it: opened with /eq, clicked through, its buttons reaching the server. */
class QuestScreenTest extends GameTest {
    private static final String CHAPTERS = "config/embersquesting/chapters/";
    private static final String STYLES = "config/embersquesting/pack/assets/eqtest/quest_styles/";

    @BeforeAll
    static void up() throws Exception {
        // side sets tab, which puts it beside Starter Book in the tab row. Hand In consumes two
        // sticks for an apple, Contract and Errand must be accepted first, and Letter and Parcel
        // have rewards but no tasks. Each of the last four chapters names one of the test styles.
        start(EXAMPLE,
                "config/embersquesting/books/side/book.json", "{\"title\": \"Side\", \"tab\": true}",
                "config/embersquesting/books/side/chapters/lore/chapter.json", "{\"title\": \"Lore\"}",
                "config/embersquesting/books/side/chapters/lore/tale.json", "{\"title\": \"Tale\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                CHAPTERS + "trade/chapter.json", "{\"title\": \"Trade\"}",
                CHAPTERS + "trade/hand_in.json", "{\"title\": \"Hand In\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:stick\", "
                        + "\"count\": 2, \"mode\": \"consume\"}], \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}]}",
                CHAPTERS + "trade/contract.json", "{\"title\": \"Contract\", \"x\": 2, \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}]}",
                CHAPTERS + "mail/chapter.json", "{\"title\": \"Mail\"}",
                CHAPTERS + "mail/letter.json", "{\"title\": \"Letter\", \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:paper\"}]}",
                CHAPTERS + "mail/parcel.json", "{\"title\": \"Parcel\", \"x\": 2, \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:book\"}]}",
                CHAPTERS + "todo/chapter.json", "{\"title\": \"Todo\"}",
                CHAPTERS + "todo/errand.json", "{\"title\": \"Errand\", \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}]}",
                CHAPTERS + "listed/chapter.json", "{\"title\": \"Listed\", \"style\": \"eqtest:list\"}",
                CHAPTERS + "listed/row.json", "{\"title\": \"Row\"}",
                CHAPTERS + "roads/chapter.json", "{\"title\": \"Roads\", \"style\": \"eqtest:road\"}",
                CHAPTERS + "roads/stop.json", "{\"title\": \"Stop\"}",
                CHAPTERS + "logged/chapter.json", "{\"title\": \"Logged\", \"style\": \"eqtest:log\"}",
                CHAPTERS + "logged/entry.json", "{\"title\": \"Entry\"}",
                CHAPTERS + "worldly/chapter.json", "{\"title\": \"Worldly\", \"style\": \"eqtest:world\"}",
                CHAPTERS + "worldly/spot.json", "{\"title\": \"Spot\"}",
                STYLES + "list.json", "{\"layout\": \"list\"}",
                STYLES + "road.json", "{\"layout\": \"road\"}",
                STYLES + "log.json", "{\"layout\": \"log\"}",
                STYLES + "world.json", "{\"layout\": \"world\"}");
    }

    /** Each test starts from a fresh look at the book, as after closing it. */
    @BeforeEach
    void open() {
        // Closing first means /eq opens a new book screen for every test.
        game.mc.setScreen(null);
        run("/eq");
    }

    @Test
    void eqOpensTheBookWithItsTabsAndChapters() {
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        assertEquals(List.of("Starter Book", "Side"), texts(find("#eq_book_tabs")));
        click(find(".eq_chapter", "Trade"));
        assertEquals(List.of("Trade"), texts(find("#eq_title")));
        // Trade holds two quests, so the map has two nodes.
        assertEquals(2, all(".eq_node").size());
        click(find(".eq_book_tab", "Side"));
        assertEquals(List.of("Lore"), texts(find("#eq_title")));
        // Leaves the Starter Book tab chosen again.
        click(find(".eq_book_tab", "Starter Book"));
    }

    @Test
    void panelButtonsAcceptAbandonSubmitAndClaim() {
        click(find(".eq_chapter", "Trade"));
        click(node("Contract"));
        assertEquals(List.of("Contract"), texts(find("#eq_panel_title")));
        // Accept sends the request, and one tick passes before /eq dump is read.
        click(find("#eq_accept"));
        ticks(1);
        var dump = run("/eq dump");
        assertTrue(dump.contains("trade/contract IN_PROGRESS [0]"), dump.toString());
        // Abandoning asks first.
        click(find("#eq_abandon"));
        // Abandon in the confirm dialog returns the quest to AVAILABLE with progress 0.
        click(find(dialog(), "button", "Abandon"));
        ticks(1);
        dump = run("/eq dump");
        assertTrue(dump.contains("trade/contract AVAILABLE [0]"), dump.toString());

        // Three sticks, so that one is left once the task takes two.
        game.player.getInventory().add(new ItemStack(Items.STICK, 3));
        click(node("Hand In"));
        // The panel texts in order. Item names appear as raw translation keys here.
        assertEquals(List.of("×", "Hand In", "Tasks", "Hand in 2 item.minecraft.stick", "0/2", "Submit", "Rewards", "1 × item.minecraft.apple",
                "Pin", "Claim"), texts(find("#eq_panel")));
        click(find(".eq_submit"));
        ticks(1);
        click(find("#eq_claim"));
        ticks(1);
        // After the submit 3 - 2 = 1 stick is left, and Claim adds 1 apple.
        assertEquals(List.of(1, 1), List.of(count(Items.STICK), count(Items.APPLE)));
    }

    @Test
    void layoutsFollowTheChapterStyle() throws Exception {
        // Each row holds the chapter title, the layout named in the root's eq_layout_ class, the
        // element that lists quests, and a quest title to find there. An empty title skips the
        // text check for the map and world layouts.
        for (String[] chapter : new String[][] {{"Listed", "list", "#eq_list_items", "Row"}, {"Roads", "road", "#eq_road", "Stop"},
                {"Logged", "log", "#eq_list_items", "Entry"}, {"Basics", "map", "#eq_graph", ""}, {"Worldly", "world", ".eq_world_view", ""}}) {
            click(find(".eq_chapter", chapter[0]));
            assertTrue(root().hasClass("eq_layout_" + chapter[1]), chapter[0] + " " + root().getClasses());
            assertTrue(chapter[3].isEmpty() || texts(find(chapter[2])).contains(chapter[3]), chapter[0] + " " + texts(find(chapter[2])));
        }
        // The world is raised off-thread; then the arrows pick the quest nearest and Enter walks there and opens it.
        var world = (WorldView) find(".eq_world_view");
        // Polls for up to 30 seconds, ticking once and sleeping 50 ms per round, until the world
        // view stops loading.
        for (long end = System.currentTimeMillis() + 30_000; world.loading() && System.currentTimeMillis() < end; ticks(1)) Thread.sleep(50);
        // Key events go straight to the current screen. The 20 ticks give the walk time to finish
        // before the panel title is checked.
        game.mc.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_RIGHT, 0, 0));
        game.mc.gui.screen().keyPressed(new KeyEvent(GLFW.GLFW_KEY_ENTER, 0, 0));
        ticks(20);
        assertEquals(List.of("Spot"), texts(find("#eq_panel_title")));
    }

    @Test
    void aWorldDefaultStyleOpensOnTheMapWithWorldsOff() throws Exception {
        // The default style alone is a world: with worlds off nothing is left of it, and the book still opens, on the map.
        var file = folder.resolve("config/embersquesting/pack/assets/embersquesting/quest_styles/default.json");
        Files.createDirectories(file.getParent());
        Files.writeString(file, "{\"layout\": \"world\"}");
        run("/eq screen reload");
        click(find(".eq_chapter", "Basics"));
        assertTrue(root().hasClass("eq_layout_world"), root().getClasses().toString());
        // The header world button turns worlds off, and Basics falls back to the map layout.
        click(find("#eq_header_world"));
        ticks(1);
        assertTrue(root().hasClass("eq_layout_map"), root().getClasses().toString());
        // Worlds back on and the default gone, for the other tests.
        click(find("#eq_header_world"));
        ticks(1);
        Files.delete(file);
        run("/eq screen reload");
    }

    @Test
    void searchJumpsToTheQuest() {
        // Typing a partial, lower-case title finds Hand In. Choosing the row switches to its
        // chapter and opens its panel.
        click(find("#eq_search"));
        type("hand");
        click(find(".eq_search_row", "Hand In"));
        assertEquals(List.of("Trade"), texts(find("#eq_title")));
        assertEquals(List.of("Hand In"), texts(find("#eq_panel_title")));
    }

    @Test
    void searchFromAPageStyledChapterOpensTheQuestOnTheMap() {
        click(find(".eq_chapter", "Logged"));
        click(find("#eq_search"));
        type("hand");
        // Another style: the map screen is built anew, and the quest opens once its map has a size.
        click(find(".eq_search_row", "Hand In"));
        assertEquals(List.of("Trade"), texts(find("#eq_title")));
        assertEquals(List.of("Hand In"), texts(find("#eq_panel_title")));
    }

    @Test
    void inboxClaimsAll() {
        // Completing both mail quests leaves their rewards unclaimed, so each appears in the inbox
        // as its title, its chapter and a Claim button.
        run("/eq complete mail/letter");
        run("/eq complete mail/parcel");
        click(find("#eq_inbox_button"));
        var inbox = texts(find(".eq_inbox"));
        // indexOfSubList checks that the six texts appear together and in this order somewhere in
        // the inbox.
        assertTrue(Collections.indexOfSubList(inbox, List.of("Letter", "Mail", "Claim", "Parcel", "Mail", "Claim")) >= 0, inbox.toString());
        click(find(".__confirm-button__", "Claim all"));
        // One tick passes after Claim all before the paper and book are counted, and the inbox
        // then shows only its empty message.
        ticks(1);
        assertEquals(List.of(1, 1), List.of(count(Items.PAPER), count(Items.BOOK)));
        assertEquals(List.of("Nothing to claim"), texts(find(".eq_inbox")));
    }

    @Test
    void settingsAreSavedToClientJson() throws Exception {
        click(find("#eq_settings"));
        click(find("#eq_settings_tab_map"));
        // One click on the Grid toggle leaves it off, and Done writes that to client.json as
        // "grid":false.
        click(find(".eq_setting", "Grid").select("toggle").findFirst().orElseThrow());
        click(find("button", "Done"));
        var path = folder.resolve("config/embersquesting/client.json");
        assertTrue(Files.readString(path).contains("\"grid\":false"), Files.readString(path));
    }

    @Test
    void pinShowsInTheTrackerAndIsSavedForTheWorld() throws Exception {
        click(find(".eq_chapter", "Basics"));
        click(node("First Steps"));
        click(find("#eq_pin"));
        // Pins are written to a file under config/embersquesting/pins. The test reads the first
        // file listed and expects it to hold only this quest id.
        try (var files = Files.list(folder.resolve("config/embersquesting/pins"))) {
            var file = files.toList().getFirst();
            assertEquals("[\"basics/first_steps\"]", Files.readString(file));
        }
        // The tracker on the HUD, once the book is closed, follows the pinned quest.
        game.mc.setScreen(null);
        // With the book closed, the HUD tracker shows the quest title and then its task line.
        // After completion the second line reads Rewards waiting.
        assertEquals(List.of("First Steps", "Check this off 0/1"), texts(hud()).subList(0, 2));
        run("/eq complete basics/first_steps");
        assertEquals(List.of("First Steps", "Rewards waiting"), texts(hud()).subList(0, 2));
    }

    /** What the HUD layer shows this frame, its UI ticked as the game ticks a shown HUD. */
    private static UIElement hud() {
        // Ticks the HUD's ModularUI once so it catches up with the current state before its root
        // element is read.
        var hud = QuestHud.INSTANCE.getModularUI();
        hud.tick();
        return hud.ui.rootElement;
    }

    @Test
    void todoListsWhatIsLeftAndJumps() {
        run("/eq accept todo/errand");
        click(find("#eq_todo_button"));
        var todo = texts(find(".eq_todo_dialog"));
        assertEquals(List.of("In progress", "Todo in Starter Book", "Errand", "0/1 tasks"), todo.subList(2, 6), todo.toString());
        click(find(".eq_inbox_row", "Errand"));
        assertEquals(List.of("Errand"), texts(find("#eq_panel_title")));
    }
}

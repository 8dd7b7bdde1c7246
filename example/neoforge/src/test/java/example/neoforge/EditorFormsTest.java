package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.dialog;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.menu;
import static example.neoforge.Ui.rightClick;
import static example.neoforge.Ui.texts;
import static example.neoforge.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.client.editor.ClientEditor;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The editor's forms for chapters, books, folders, reward tables, templates and quests, filled in as an operator does. */
class EditorFormsTest extends GameTest {
    private static final String CONFIG = "config/embersquesting/";

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE,
                CONFIG + "books/side/book.json", "{\"title\": \"Side\", \"tab\": true}",
                CONFIG + "books/side/chapters/tales/chapter.json", "{\"title\": \"Tales\"}",
                CONFIG + "books/side/chapters/myths/chapter.json", "{\"title\": \"Myths\", \"order\": 1}",
                CONFIG + "chapters/worldly/chapter.json", "{\"title\": \"Worldly\", \"style\": \"eqtest:world\"}",
                CONFIG + "pack/assets/eqtest/quest_styles/world.json", "{\"layout\": \"world\"}",
                CONFIG + "reward_tables/loot.json", "{\"title\": \"Loot\", \"options\": [{\"type\": \"xp\", \"points\": 5}]}",
                CONFIG + "chapters/basics/chest.json", "{\"title\": \"Chest\", \"x\": 2, \"rewards\": [{\"type\": \"table\", \"table\": \"loot\"}]}");
    }

    /** Each test works on the open book in edit mode. */
    @BeforeEach
    void editing() {
        game.mc.setScreen(null);
        run("/eq");
        if (!ClientEditor.active()) click(find("#eq_edit"));
        ticks(1);
    }

    private static boolean exists(String path) {
        return Files.exists(folder.resolve(CONFIG + path));
    }

    private static String read(String path) throws Exception {
        return Files.readString(folder.resolve(CONFIG + path));
    }

    /** The text field of the open form's row with this label. */
    private static UIElement field(String label) {
        return find(dialog(), ".eq_form_row", label).select("text-field").findFirst().orElseThrow();
    }

    /** Types into the form row's text field. */
    private static void fill(String label, String text) {
        click(field(label));
        type(text);
    }

    /** Clicks the open form's button and lets the edit reach the server and come back. */
    private static void press(String button) {
        click(find(dialog(), "button", button));
        ticks(1);
    }

    @Test
    void chapterFormMakesEditsAndStampsChaptersAndWorlds() throws Exception {
        // The mod's own chapter templates are offered after an empty chapter.
        click(find("#eq_new_chapter"));
        menu("Empty chapter");
        fill("Title", "Forge");
        assertEquals("forge", ((com.lowdragmc.lowdraglib2.gui.ui.elements.TextField) field("Id")).getText());
        press("Done");
        assertTrue(read("chapters/forge/chapter.json").contains("\"title\": \"Forge\""), read("chapters/forge/chapter.json"));
        rightClick(find(".eq_chapter", "Forge"));
        menu("Edit chapter");
        fill("Title", " Hall");
        press("Done");
        assertTrue(read("chapters/forge/chapter.json").contains("\"title\": \"Forge Hall\""));
        // Saved as a template, the chapter is offered by the new-chapter button and stamped under a new id.
        rightClick(find(".eq_chapter", "Forge Hall"));
        menu("Save as template");
        assertEquals("forge_hall", ((com.lowdragmc.lowdraglib2.gui.ui.elements.TextField) dialog().select("text-field").findFirst().orElseThrow()).getText());
        press("Save");
        assertTrue(exists("templates/chapters/forge_hall/chapter.json"));
        click(find("#eq_new_chapter"));
        menu("forge_hall (Forge Hall)");
        click(field("Title"));
        Ui.erase();
        type("Smithy");
        press("Done");
        assertTrue(read("chapters/smithy/chapter.json").contains("\"title\": \"Smithy\""));
        // On a world chapter the button makes a world chapter of its style, and opens it.
        click(find(".eq_chapter", "Worldly"));
        click(find("#eq_new_chapter"));
        fill("Title", "Realm");
        press("Done");
        assertTrue(read("chapters/realm/chapter.json").contains("\"style\": \"eqtest:world\""), read("chapters/realm/chapter.json"));
        assertEquals(List.of("Realm"), texts(find("#eq_title")));
    }
}

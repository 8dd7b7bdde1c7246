package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.menu;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.rightClick;
import static example.neoforge.Ui.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.QuestEditor;

import java.nio.file.Files;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The editor's map: right-click menus, drags, lines, decorations, clipboard, history and keys, as an operator uses them. */
class EditorMapTest extends GameTest {
    private static final String CHAPTERS = "config/embersquesting/chapters/";
    /** The edit shortcut modifier: Ctrl (Cmd on a Mac). */
    private static final int CTRL = net.minecraft.client.input.InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER;

    @BeforeAll
    static void up() throws Exception {
        // The quest panel stays beside the map, where the editor can use it, rather than popping up.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                CHAPTERS + "menus/chapter.json", "{\"title\": \"Menus\"}",
                CHAPTERS + "menus/alpha.json", "{\"title\": \"Alpha\", \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}]}",
                CHAPTERS + "menus/beta.json", "{\"title\": \"Beta\", \"x\": 2}",
                CHAPTERS + "clip/chapter.json", "{\"title\": \"Clip\"}",
                CHAPTERS + "clip/one.json", "{\"title\": \"One\"}",
                CHAPTERS + "clip/two.json", "{\"title\": \"Two\", \"x\": 2, \"deps\": {\"all\": [\"clip/one\"]}}",
                CHAPTERS + "keys/chapter.json", "{\"title\": \"Keys\"}",
                CHAPTERS + "keys/left.json", "{\"title\": \"Left\"}",
                CHAPTERS + "keys/right.json", "{\"title\": \"Right\", \"x\": 2}");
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
        return Files.exists(folder.resolve(CHAPTERS + path));
    }

    private static String read(String path) throws Exception {
        return Files.readString(folder.resolve(CHAPTERS + path));
    }

    /** Right-clicks the node and clicks down the menu, then lets the edit reach the server and come back. */
    private static void nodeMenu(String title, String... rows) {
        rightClick(node(title));
        menu(rows);
        ticks(1);
    }

    /** Right-clicks the map's empty canvas at a cell and clicks down the menu. */
    private static void canvasMenu(float x, float y, String... rows) {
        var graph = find("#eq_graph");
        Ui.click(graph, 1, graph.getPositionX() + (x + 0.5f) * 32, graph.getPositionY() + (y + 0.5f) * 32);
        menu(rows);
        ticks(1);
    }

    @Test
    void nodeMenuEditsTheQuestItsProgressAndGivesItsItems() throws Exception {
        click(find(".eq_chapter", "Menus"));
        nodeMenu("Beta", "Quick edit", "☐ Optional");
        nodeMenu("Beta", "Quick edit", "☐ Repeat");
        nodeMenu("Beta", "Visibility", "☐ Hidden");
        nodeMenu("Beta", "Lock");
        // The selected quest is offered as a requirement of the one right-clicked.
        click(node("Alpha"));
        nodeMenu("Beta", "Require Alpha");
        String beta = read("menus/beta.json");
        for (String field : new String[] {"\"optional\": true", "\"repeat\": {", "\"visibility\": \"hidden\"", "\"locked\": true", "\"menus/alpha\""})
            assertTrue(beta.contains(field), field + " in " + beta);

        nodeMenu("Alpha", "Complete quest");
        assertTrue(run("/eq dump").contains("menus/alpha COMPLETED []"), run("/eq dump").toString());
        nodeMenu("Alpha", "Reset quest");
        assertTrue(run("/eq dump").contains("menus/alpha AVAILABLE"), run("/eq dump").toString());
        // A reward's item, right-clicked in the panel, is given to the editor.
        click(node("Alpha"));
        rightClick(find(".eq_reward_icon"));
        menu("Give item");
        ticks(1);
        assertTrue(game.player.getInventory().getNonEquipmentItems().stream().anyMatch(s -> s.is(Items.APPLE)));
    }

    @Test
    void clipboardCopiesPastesDuplicatesAndMovesUnderNewIdsAndHistoryUndoesAndRedoes() throws Exception {
        click(find(".eq_chapter", "Clip"));
        canvasMenu(0, 0, "Snap: Cell", "☐ Half");
        assertTrue(Files.readString(folder.resolve("config/embersquesting/client.json")).contains("\"snap\":0.5"));
        // A pasted quest gets a free id at the spot clicked; its requirement outside the clip stays.
        nodeMenu("Two", "Copy");
        canvasMenu(1.5f, 3, "Paste");
        String pasted = read("clip/two_2.json");
        assertTrue(pasted.contains("\"x\": 1.5") && pasted.contains("\"y\": 3") && pasted.contains("\"clip/one\""), pasted);
        nodeMenu("One", "Duplicate");
        assertTrue(read("clip/one_2.json").contains("\"x\": 1"), read("clip/one_2.json"));
        // A quest moved to another chapter keeps its old id as an alias; undo brings it back, redo moves it again.
        nodeMenu("One", "Move to chapter", "Menus");
        assertTrue(read("menus/one.json").contains("\"clip/one\""), read("menus/one.json"));
        assertFalse(exists("clip/one.json"));
        click(find("#eq_undo"));
        ticks(1);
        assertTrue(exists("clip/one.json"));
        assertFalse(exists("menus/one.json"));
        click(find("#eq_redo"));
        ticks(1);
        assertTrue(exists("menus/one.json"));
        assertFalse(exists("clip/one.json"));
    }

    @Test
    void shortcutsSelectCopyPasteDuplicateDeleteUndoRedoAndSave() throws Exception {
        click(find(".eq_chapter", "Keys"));
        key(GLFW.GLFW_KEY_A, CTRL);
        key(GLFW.GLFW_KEY_C, CTRL);
        key(GLFW.GLFW_KEY_D, CTRL);
        ticks(1);
        assertTrue(exists("keys/left_2.json") && exists("keys/right_2.json"));
        key(GLFW.GLFW_KEY_Z, CTRL);
        ticks(1);
        assertFalse(exists("keys/left_2.json") || exists("keys/right_2.json"));
        key(GLFW.GLFW_KEY_Y, CTRL);
        ticks(1);
        assertTrue(exists("keys/left_2.json") && exists("keys/right_2.json"));
        // Deleting more than one quest asks first.
        key(GLFW.GLFW_KEY_A, CTRL);
        key(GLFW.GLFW_KEY_DELETE, 0);
        click(find(Ui.dialog(), "button", "Delete"));
        ticks(1);
        assertFalse(exists("keys/left.json") || exists("keys/right_2.json"));
        // What was copied comes back under its own ids, now free.
        key(GLFW.GLFW_KEY_V, CTRL);
        ticks(1);
        assertTrue(exists("keys/left.json") && exists("keys/right.json"));
        // Ctrl+S saves the open quest form and leaves it open.
        Ui.doubleClick(node("Left"));
        click(find(".eq_head_bar").select("text-field").toList().get(1));
        Ui.type("er");
        key(GLFW.GLFW_KEY_S, CTRL);
        ticks(1);
        assertTrue(read("keys/left.json").contains("\"title\": \"Lefter\""), read("keys/left.json"));
        assertTrue(Ui.dialog() instanceof QuestEditor);
    }
}

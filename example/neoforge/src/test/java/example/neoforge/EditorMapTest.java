package example.neoforge;

import static example.neoforge.EditorTest.CHAPTERS;
import static example.neoforge.EditorTest.exists;
import static example.neoforge.EditorTest.openEditor;
import static example.neoforge.EditorTest.read;
import static example.neoforge.Ui.click;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.menu;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.rightClick;
import static example.neoforge.Ui.key;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.editor.ResizeDrag;
import dev.pellatec.embersquesting.client.ui.DependencyLines;
import dev.pellatec.embersquesting.client.editor.QuestEditor;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The editor's map: right-click menus, drags, lines, decorations, clipboard, history and keys, as an operator uses them. */
class EditorMapTest extends GameTest {
    /** The edit shortcut modifier: Ctrl (Cmd on a Mac). */
    private static final int CTRL = net.minecraft.client.input.InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER;

    /**
     * All tests share the game started here and its files, so each works in a chapter of its own,
     * with quests two or four cells apart. First's unknown visibility gives the bulk form a field
     * that differs, and Lower's order 1 puts it below Upper.
     */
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
                CHAPTERS + "keys/right.json", "{\"title\": \"Right\", \"x\": 2}",
                CHAPTERS + "drag/chapter.json", "{\"title\": \"Drag\"}",
                CHAPTERS + "drag/mover.json", "{\"title\": \"Mover\"}",
                CHAPTERS + "drag/sizer.json", "{\"title\": \"Sizer\", \"x\": 4}",
                CHAPTERS + "lines/chapter.json", "{\"title\": \"Lines\"}",
                CHAPTERS + "lines/start.json", "{\"title\": \"Start\"}",
                CHAPTERS + "lines/end.json", "{\"title\": \"End\", \"x\": 4, \"deps\": {\"all\": [\"lines/start\"]}}",
                CHAPTERS + "bulk/chapter.json", "{\"title\": \"Bulk\"}",
                CHAPTERS + "bulk/first.json", "{\"title\": \"First\", \"visibility\": \"unknown\"}",
                CHAPTERS + "bulk/second.json", "{\"title\": \"Second\", \"x\": 2}",
                "config/embersquesting/books/shelf/book.json", "{\"title\": \"Shelf\", \"tab\": true}",
                "config/embersquesting/books/shelf/chapters/upper/chapter.json", "{\"title\": \"Upper\"}",
                "config/embersquesting/books/shelf/chapters/lower/chapter.json", "{\"title\": \"Lower\", \"order\": 1}",
                "config/embersquesting/books/shelf/chapters/lower/tome.json", "{\"title\": \"Tome\"}",
                CHAPTERS + "deco/chapter.json", "{\"title\": \"Deco\", \"decorations\": [{\"content\": {\"type\": \"label\", "
                        + "\"text\": \"Back\"}, \"x\": 0, \"y\": 3, \"width\": 2, \"height\": 1}]}");
    }

    /** Each test works on the open book in edit mode. */
    @BeforeEach
    void editing() {
        openEditor();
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
        // Button 1 is the right button. This aims at the middle of cell (x, y) with 32 px cells: x
        // 1.5 lands at (1.5 + 0.5) × 32 = 64 px from the map's left edge.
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
        String beta = read("chapters/menus/beta.json");
        // Each field comes from one of the five menu edits above, all on the same file.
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
        // The half snap is a client setting, written to client.json with no spaces. It comes
        // before the paste, which expects x 1.5.
        canvasMenu(0, 0, "Snap: Cell", "☐ Half");
        assertTrue(Files.readString(folder.resolve("config/embersquesting/client.json")).contains("\"snap\":0.5"));
        // A pasted quest gets a free id at the spot clicked; its requirement outside the clip stays.
        nodeMenu("Two", "Copy");
        canvasMenu(1.5f, 3, "Paste");
        // The id two is taken, so the copy is saved as two_2.
        String pasted = read("chapters/clip/two_2.json");
        assertTrue(pasted.contains("\"x\": 1.5") && pasted.contains("\"y\": 3") && pasted.contains("\"clip/one\""), pasted);
        nodeMenu("One", "Duplicate");
        // One sits at x 0. Its duplicate is expected at x 1 and, as one is taken, under one_2.
        assertTrue(read("chapters/clip/one_2.json").contains("\"x\": 1"), read("chapters/clip/one_2.json"));
        // A quest moved to another chapter keeps its old id as an alias; undo brings it back, redo moves it again.
        nodeMenu("One", "Move to chapter", "Menus");
        assertTrue(read("chapters/menus/one.json").contains("\"clip/one\""), read("chapters/menus/one.json"));
        assertFalse(exists("chapters/clip/one.json"));
        // A single undo brings back both files of the move, and a single redo moves it again.
        click(find("#eq_undo"));
        ticks(1);
        assertTrue(exists("chapters/clip/one.json"));
        assertFalse(exists("chapters/menus/one.json"));
        click(find("#eq_redo"));
        ticks(1);
        assertTrue(exists("chapters/menus/one.json"));
        assertFalse(exists("chapters/clip/one.json"));
    }

    @Test
    void shortcutsSelectCopyPasteDuplicateDeleteUndoRedoAndSave() throws Exception {
        click(find(".eq_chapter", "Keys"));
        // All of Keys is selected, copied, then duplicated as left_2 and right_2.
        key(GLFW.GLFW_KEY_A, CTRL);
        key(GLFW.GLFW_KEY_C, CTRL);
        key(GLFW.GLFW_KEY_D, CTRL);
        ticks(1);
        assertTrue(exists("chapters/keys/left_2.json") && exists("chapters/keys/right_2.json"));
        key(GLFW.GLFW_KEY_Z, CTRL);
        ticks(1);
        assertFalse(exists("chapters/keys/left_2.json") || exists("chapters/keys/right_2.json"));
        key(GLFW.GLFW_KEY_Y, CTRL);
        ticks(1);
        assertTrue(exists("chapters/keys/left_2.json") && exists("chapters/keys/right_2.json"));
        // Deleting more than one quest asks first.
        key(GLFW.GLFW_KEY_A, CTRL);
        // Four quests are selected now. Modifier 0 sends Delete on its own.
        key(GLFW.GLFW_KEY_DELETE, 0);
        click(find(Ui.dialog(), "button", "Delete"));
        ticks(1);
        // Checking left and right_2 covers one original and one duplicate.
        assertFalse(exists("chapters/keys/left.json") || exists("chapters/keys/right_2.json"));
        // What was copied comes back under its own ids, now free.
        key(GLFW.GLFW_KEY_V, CTRL);
        ticks(1);
        assertTrue(exists("chapters/keys/left.json") && exists("chapters/keys/right.json"));
        // Ctrl+S saves the open quest form and leaves it open.
        Ui.doubleClick(node("Left"));
        // The head bar's second text field holds the title. Typing adds to its end, so Left
        // becomes Lefter.
        click(find(".eq_head_bar").select("text-field").toList().get(1));
        Ui.type("er");
        key(GLFW.GLFW_KEY_S, CTRL);
        ticks(1);
        assertTrue(read("chapters/keys/left.json").contains("\"title\": \"Lefter\""), read("chapters/keys/left.json"));
        assertTrue(Ui.dialog() instanceof QuestEditor);
    }

    @Test
    void nodesMoveAndResizeByDragging() throws Exception {
        click(find(".eq_chapter", "Drag"));
        var mover = node("Mover");
        // With 32 px to a cell, 64 px right and 32 px down take Mover from (0, 0) to x 2, y 1.
        Ui.drag(mover, mover.getPositionX(), mover.getPositionY(), mover.getPositionX() + 64, mover.getPositionY() + 32);
        ticks(1);
        String moved = read("chapters/drag/mover.json");
        assertTrue(moved.contains("\"x\": 2") && moved.contains("\"y\": 1"), moved);
        // The selected node's cage: its top-left handle dragged out by half a cell a side doubles the size.
        click(node("Sizer"));
        var cage = cage(node("Sizer"));
        Ui.drag(cage, cage.getPositionX(), cage.getPositionY(), cage.getPositionX() - 13, cage.getPositionY() - 13);
        ticks(1);
        assertTrue(read("chapters/drag/sizer.json").contains("\"size\": 2"), read("chapters/drag/sizer.json"));
    }

    /** The resize cage the editor puts on a selected node or decoration. */
    private static UIElement cage(UIElement owner) {
        // Only a displayed cage counts, so callers click the owner just before to bring it up.
        return owner.getChildren().stream().filter(e -> e instanceof ResizeDrag && e.isDisplayed()).findFirst().orElseThrow();
    }

    @Test
    void linesAreSelectedBentAndStraightened() throws Exception {
        click(find(".eq_chapter", "Lines"));
        var start = node("Start");
        var end = node("End");
        // This is the midpoint between the two centres. With Start at x 0 and End at x 4, in 32 px
        // cells, the centres at 16 and 144 px give 80 px, cell 2.5. Both quests sit at y 0, so y
        // falls on the line.
        float x = (start.getPositionX() + start.getSizeWidth() / 2 + end.getPositionX() + end.getSizeWidth() / 2) / 2;
        float y = start.getPositionY() + start.getSizeHeight() / 2;
        // A press selects the line; a double click on it adds a bend there.
        click(lines(), 0, x, y);
        Ui.doubleClick(lines(), x, y);
        ticks(1);
        assertTrue(read("chapters/lines/end.json").contains("\"routes\""), read("chapters/lines/end.json"));
        // The bend dragged two cells down, then removed with a right click.
        Ui.drag(lines(), x, y, x, y + 64);
        ticks(1);
        var route = ClientQuests.book().quest("lines/end").routes().get("lines/start").points().getFirst();
        // The bend's y, less the two cells dragged, must equal the press height in cells, measured
        // from the lines' parent, to within 0.001.
        assertEquals(route.y() - 2, (y - lines().getParent().getPositionY()) / 32, 0.001);
        // The right button goes on the bend itself, now 64 px lower.
        click(lines(), 1, x, y + 64);
        ticks(1);
        assertFalse(read("chapters/lines/end.json").contains("\"routes\""), read("chapters/lines/end.json"));
        // Escape lets go of the line, which would otherwise take the next Delete.
        key(GLFW.GLFW_KEY_ESCAPE, 0);
        assertEquals(null, DependencyLines.selectedEdge());
    }

    /** The map's dependency lines. */
    private static UIElement lines() {
        return Ui.root().stream().filter(e -> e instanceof DependencyLines).findFirst().orElseThrow();
    }

    /** The decoration box that shows the text. */
    private static UIElement box(String text) {
        return find(".eq_decoration_edit", text);
    }

    @Test
    void decorationsAreAddedEditedArrangedMovedResizedTurnedLockedAndDeleted() throws Exception {
        click(find(".eq_chapter", "Deco"));
        // The click falls at (4 + 0.5) × 32 = 144 px, and the label is expected at x 4.5, the
        // point clicked.
        canvasMenu(4, 0, "Add decoration", "Label");
        click(find(".eq_form_row", "Text").select("text-field").findFirst().orElseThrow());
        Ui.type("Sign");
        click(find("button", "Done"));
        ticks(1);
        String chapter = read("chapters/deco/chapter.json");
        assertTrue(chapter.contains("\"text\": \"Sign\"") && chapter.contains("\"x\": 4.5"), chapter);
        Ui.doubleClick(box("Sign"));
        click(find(".eq_form_row", "Text").select("text-field").findFirst().orElseThrow());
        Ui.type("post");
        click(find("button", "Done"));
        ticks(1);
        rightClick(box("Back"));
        menu("Bring to front");
        ticks(1);
        chapter = read("chapters/deco/chapter.json");
        // Bring to front moves Back to the end of the list, after Signpost. The getLast calls
        // below rely on that.
        assertTrue(chapter.indexOf("Signpost") < chapter.indexOf("Back"), chapter);
        rightClick(box("Back"));
        menu("☐ In front");
        ticks(1);
        // In front is a flag of its own, written as front, apart from the list order.
        assertTrue(read("chapters/deco/chapter.json").contains("\"front\": true"), read("chapters/deco/chapter.json"));

        // Dragged a cell down and right; its cage's top-left handle pulled out a cell; its turn handle swung right.
        var back = box("Back");
        Ui.drag(back, back.getPositionX(), back.getPositionY(), back.getPositionX() + 32, back.getPositionY() + 32);
        ticks(1);
        click(box("Back"));
        var cage = cage(box("Back"));
        Ui.drag(cage, cage.getPositionX(), cage.getPositionY(), cage.getPositionX() - 32, cage.getPositionY() - 32);
        ticks(1);
        var turned = ClientQuests.book().chapters().get("deco").decorations().getLast();
        // The drag took Back from (0, 3) to (1, 4). The handle pulled out a cell moves its
        // top-left back to (0, 3) and grows it from 2 × 1 to 3 × 2.
        assertEquals(List.of(0f, 3f, 3f, 2f), List.of(turned.x(), turned.y(), turned.width(), turned.height()));
        click(box("Back"));
        back = box("Back");
        cage = cage(back);
        // The turn handle sits 14 / scale above the cage's top edge, at the middle of its width.
        // At scale 1 that is 14 px.
        float top = cage.getPositionY() - 14 / ((GraphView) find("#eq_graph")).getScale();
        // Swinging from straight above the box's centre to 50 px right of it, at the same height,
        // is a quarter turn: 90 degrees.
        Ui.drag(cage, cage.getPositionX() + cage.getSizeWidth() / 2, top,
                back.getPositionX() + back.getSizeWidth() / 2 + 50, back.getPositionY() + back.getSizeHeight() / 2);
        ticks(1);
        assertEquals(90, ClientQuests.book().chapters().get("deco").decorations().getLast().rotation());

        rightClick(box("Back"));
        menu("Lock");
        ticks(1);
        assertTrue(read("chapters/deco/chapter.json").contains("\"locked\": true"), read("chapters/deco/chapter.json"));
        rightClick(box("Signpost"));
        // A single decoration is deleted without a confirm dialog, unlike several quests.
        menu("Delete");
        ticks(1);
        assertFalse(read("chapters/deco/chapter.json").contains("Signpost"), read("chapters/deco/chapter.json"));
    }

    @Test
    void selectedQuestsAreEditedTogether() throws Exception {
        click(find(".eq_chapter", "Bulk"));
        // This selects both First and Second, so the node menu offers to edit two.
        key(GLFW.GLFW_KEY_A, CTRL);
        // The shared form names what differs, and writes only what was changed, to every quest.
        nodeMenu("First", "Edit 2 quests");
        assertTrue(Ui.texts(Ui.dialog()).contains("Differs between quests: Visibility"), Ui.texts(Ui.dialog()).toString());
        click(find(Ui.dialog(), ".eq_form_row", "Optional").select("toggle").findFirst().orElseThrow());
        click(find(Ui.dialog(), "button", "Done"));
        ticks(1);
        assertTrue(read("chapters/bulk/first.json").contains("\"optional\": true") && read("chapters/bulk/second.json").contains("\"optional\": true"));
        // Visibility was left alone, so First keeps unknown and Second still has no visibility
        // field.
        assertTrue(read("chapters/bulk/first.json").contains("\"visibility\": \"unknown\"") && !read("chapters/bulk/second.json").contains("visibility"));
        // The visibility menu sets the whole selection in one edit.
        nodeMenu("Second", "Visibility", "☐ Hidden");
        assertTrue(read("chapters/bulk/first.json").contains("\"visibility\": \"hidden\"") && read("chapters/bulk/second.json").contains("\"visibility\": \"hidden\""));
    }

    /** Right-clicks the chapter in the list and clicks down its menu. */
    private static void chapterMenu(String title, String... rows) {
        rightClick(find(".eq_chapter", title));
        menu(rows);
        ticks(1);
    }

    @Test
    void chapterMenuMovesHidesCompletesResetsAndDeletesTheChapter() throws Exception {
        String shelf = "config/embersquesting/books/shelf/chapters/";
        click(find(".eq_book_tab", "Shelf"));
        // Upper has no order and Lower has 1. Moving Lower up swaps them, so Upper gets 1 and
        // Lower drops the field.
        chapterMenu("Lower", "Move chapter up");
        assertTrue(Files.readString(folder.resolve(shelf + "upper/chapter.json")).contains("\"order\": 1"));
        assertFalse(Files.readString(folder.resolve(shelf + "lower/chapter.json")).contains("order"));
        chapterMenu("Lower", "Visibility", "☐ Hidden");
        assertTrue(Files.readString(folder.resolve(shelf + "lower/chapter.json")).contains("\"visibility\": \"hidden\""));
        // The editor marks a hidden chapter in the list.
        chapterMenu("Lower (hidden)", "Complete chapter");
        assertTrue(run("/eq dump").contains("lower/tome COMPLETED []"), run("/eq dump").toString());
        click(find(".eq_book_tab", "Shelf"));
        chapterMenu("Lower (hidden)", "Reset chapter");
        assertTrue(run("/eq dump").contains("lower/tome AVAILABLE"), run("/eq dump").toString());
        click(find(".eq_book_tab", "Shelf"));
        chapterMenu("Lower (hidden)", "Delete chapter");
        click(find(Ui.dialog(), "button", "Delete"));
        ticks(1);
        // Deleting the chapter removes its whole folder, tome.json with it.
        assertFalse(Files.exists(folder.resolve(shelf + "lower")));
    }
}

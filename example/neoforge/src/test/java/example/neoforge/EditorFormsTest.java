/*
 * Drives the quest editor the way an operator does, through click, type and menu helpers, and then
 * checks the JSON files the edits write under the config folder. Setup writes a side book with two
 * chapters, a world-styled chapter with its style asset, a "loot" reward table used by the "chest"
 * quest, and a "forms" chapter holding the "scroll" and "seal" quests. Each test opens the editor
 * first, fills form rows found by their label, presses a dialog button, waits one tick and reads
 * back the saved files. A failing file check prints the file's content as its message.
 */
package example.neoforge;

import static example.neoforge.EditorTest.CONFIG;
import static example.neoforge.EditorTest.exists;
import static example.neoforge.EditorTest.openEditor;
import static example.neoforge.EditorTest.read;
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
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;


import java.util.List;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The editor's forms for chapters, books, folders, reward tables, templates and quests, filled in as an operator does. */
class EditorFormsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Seal has x 2 and chest refers to the "loot" table, which is why the reward table list
        // later shows "1 quest" for Loot.
        start(EXAMPLE,
                CONFIG + "books/side/book.json", "{\"title\": \"Side\", \"tab\": true}",
                CONFIG + "books/side/chapters/tales/chapter.json", "{\"title\": \"Tales\"}",
                CONFIG + "books/side/chapters/myths/chapter.json", "{\"title\": \"Myths\", \"order\": 1}",
                CONFIG + "chapters/worldly/chapter.json", "{\"title\": \"Worldly\", \"style\": \"eqtest:world\"}",
                CONFIG + "pack/assets/eqtest/quest_styles/world.json", "{\"layout\": \"world\"}",
                CONFIG + "reward_tables/loot.json", "{\"title\": \"Loot\", \"options\": [{\"type\": \"xp\", \"points\": 5}]}",
                CONFIG + "chapters/forms/chapter.json", "{\"title\": \"Forms\"}",
                CONFIG + "chapters/forms/scroll.json", "{\"title\": \"Scroll\"}",
                CONFIG + "chapters/forms/seal.json", "{\"title\": \"Seal\", \"x\": 2}",
                CONFIG + "chapters/basics/chest.json", "{\"title\": \"Chest\", \"x\": 2, \"rewards\": [{\"type\": \"table\", \"table\": \"loot\"}]}");
    }

    /** Each test works on the open book in edit mode. */
    @BeforeEach
    void editing() {
        openEditor();
    }

    /** The text field of the open form's row with this label. */
    private static UIElement field(String label) {
        // The row is matched by its label text inside the open dialog, and the first text field
        // under it is used; a missing row or field fails the test.
        return find(dialog(), ".eq_form_row", label).select("text-field").findFirst().orElseThrow();
    }

    /** Types into the form row's text field. */
    private static void fill(String label, String text) {
        // Clicking focuses the field and typing appends, so fill("Title", " Hall") on "Forge"
        // gives "Forge Hall".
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
        // The id is derived from the title: "Forge" gives "forge", and at the template step "Forge
        // Hall" gives "forge_hall".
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
        // Template menu entries read as id followed by the template's title in brackets.
        menu("forge_hall (Forge Hall)");
        click(field("Title"));
        // The form arrives holding the template's title, so it is erased before typing, giving the
        // new id "smithy".
        Ui.erase();
        type("Smithy");
        press("Done");
        assertTrue(read("chapters/smithy/chapter.json").contains("\"title\": \"Smithy\""));
        // On a world chapter the button makes a world chapter of its style, and opens it.
        click(find(".eq_chapter", "Worldly"));
        // With the world chapter selected, the new chapter takes its style "eqtest:world", and
        // "#eq_title" showing "Realm" proves it was opened.
        click(find("#eq_new_chapter"));
        fill("Title", "Realm");
        press("Done");
        assertTrue(read("chapters/realm/chapter.json").contains("\"style\": \"eqtest:world\""), read("chapters/realm/chapter.json"));
        assertEquals(List.of("Realm"), texts(find("#eq_title")));
    }

    @Test
    void bookFormEditsTheBookWithItsFoldersAndMakesNewBooks() throws Exception {
        rightClick(find(".eq_book_tab", "Side"));
        menu("Book settings");
        fill("Title", " Stories");
        // The Folders section's button adds an entry titled "Untitled folder", whose Id "arc"
        // becomes a key in book.json.
        click(find(dialog(), ".eq_section_bar", "Folders").select("button").findFirst().orElseThrow());
        var folder = find(dialog(), ".eq_entry", "Untitled folder");
        click(find(folder, ".eq_form_row", "Id").select("text-field").findFirst().orElseThrow());
        type("arc");
        press("Done");
        String side = read("books/side/book.json");
        assertTrue(side.contains("\"title\": \"Side Stories\"") && side.contains("\"arc\": {"), side);
        // A new book is written under its id, shown as a tab, and opened.
        rightClick(find(".eq_book_tab", "Starter Book"));
        menu("New book");
        fill("Id", "extra");
        fill("Title", "Extra");
        press("Done");
        assertTrue(read("books/extra/book.json").contains("\"title\": \"Extra\""), read("books/extra/book.json"));
        assertTrue(texts(find("#eq_book_tabs")).contains("Extra"), texts(find("#eq_book_tabs")).toString());
    }

    @Test
    void foldersAreMadeFromMarkedChaptersEditedAndRemoved() throws Exception {
        click(find(".eq_book_tab", "Side"));
        // Left control is held only inside this block, so both clicks mark chapters rather than
        // switch between them, and the menu then counts 2 marked chapters.
        try (var ctrl = KeyState.scoped(key -> key == GLFW.GLFW_KEY_LEFT_CONTROL)) {
            click(find(".eq_chapter", "Tales"));
            click(find(".eq_chapter", "Myths"));
        }
        rightClick(find(".eq_chapter", "Tales"));
        menu("New folder with 2 chapters");
        click(dialog().select("text-field").findFirst().orElseThrow());
        type("Legends");
        // The folder title "Legends" becomes the key "legends", and each marked chapter gets
        // "group": "legends".
        press("Save");
        assertTrue(read("books/side/book.json").contains("\"legends\": {"), read("books/side/book.json"));
        assertTrue(read("books/side/chapters/myths/chapter.json").contains("\"group\": \"legends\""));
        rightClick(find(".eq_group", "Legends"));
        menu("Edit folder");
        // Editing the title to "Legends Old" keeps the folder key, so the new chapter below still
        // joins "legends".
        fill("Title", " Old");
        press("Done");
        assertTrue(read("books/side/book.json").contains("\"title\": \"Legends Old\""), read("books/side/book.json"));
        rightClick(find(".eq_group", "Legends Old"));
        menu("New chapter in folder");
        fill("Title", "Sagas");
        press("Done");
        assertTrue(read("books/side/chapters/sagas/chapter.json").contains("\"group\": \"legends\""), read("books/side/chapters/sagas/chapter.json"));
        // Removing the folder keeps its chapters, out of it.
        rightClick(find(".eq_group", "Legends Old"));
        menu("Remove folder");
        // The menu opens a confirmation whose button has the same label; afterwards neither the
        // book nor the chapters mention the folder.
        press("Remove folder");
        assertFalse(read("books/side/book.json").contains("legends"), read("books/side/book.json"));
        assertFalse(read("books/side/chapters/tales/chapter.json").contains("legends"));
    }

    @Test
    void rewardTablesAreListedWithTheirUsesMadeEditedAndDeleted() throws Exception {
        rightClick(find(".eq_book_tab", "Starter Book"));
        menu("Reward tables");
        // Each table row shows its title, its use count and its id.
        assertTrue(texts(find("#eq_tables")).containsAll(List.of("Loot", "1 quest", "loot")), texts(find("#eq_tables")).toString());
        click(find("#eq_tables_new"));
        fill("Title", "Gems");
        click(find(dialog(), ".eq_section_bar", "Options").select("button").findFirst().orElseThrow());
        click(find(dialog(), ".eq_card", "Experience"));
        // Choosing the Experience card brings up a Points field, and "7" is saved as the number 7.
        fill("Points", "7");
        press("Done");
        assertTrue(read("reward_tables/gems.json").contains("\"points\": 7"), read("reward_tables/gems.json"));
        // The new table is selected; editing it keeps its id.
        click(find("#eq_tables_edit"));
        fill("Title", " Hoard");
        press("Done");
        assertTrue(read("reward_tables/gems.json").contains("\"title\": \"Gems Hoard\""), read("reward_tables/gems.json"));
        // Deleting says how many quests use the table.
        click(find(find("#eq_tables"), ".eq_picker_row", "Loot"));
        click(find("#eq_tables_delete"));
        // The confirmation counts the quests that use the table, here the chest quest only.
        assertTrue(texts(dialog()).contains("Reward table Loot is used by 1 quest. Delete it anyway?"), texts(dialog()).toString());
        press("Delete");
        assertFalse(exists("reward_tables/loot.json"));
    }

    @Test
    void templateDialogSavesAQuestThatTheCanvasStamps() throws Exception {
        click(find(".eq_chapter", "Basics"));
        rightClick(Ui.node("Chest"));
        menu("Save as template");
        // The suggested id is the quest's id, and typed text is appended, giving "chest_box".
        assertEquals("chest", ((com.lowdragmc.lowdraglib2.gui.ui.elements.TextField) dialog().select("text-field").findFirst().orElseThrow()).getText());
        click(dialog().select("text-field").findFirst().orElseThrow());
        type("_box");
        press("Save");
        assertTrue(read("templates/quests/chest_box.json").contains("\"title\": \"Chest\""));
        var graph = find("#eq_graph");
        // Button 1 is the right mouse button in GLFW; the click lands 4.5 * 32 = 144 px right of
        // the graph's left edge, and the assertion expects the stamped quest at x 4.
        Ui.click(graph, 1, graph.getPositionX() + 4.5f * 32, graph.getPositionY() + 16);
        menu("From template", "chest_box (Chest)");
        ticks(1);
        String stamped = read("chapters/basics/chest_box.json");
        // The stamped quest keeps the template's rewards, including its "loot" table reference.
        assertTrue(stamped.contains("\"x\": 4") && stamped.contains("\"table\": \"loot\""), stamped);
    }

    /** The open picker's item slot showing the item, double-clicked or clicked. */
    private static UIElement slot(Item item) {
        // Slots are matched by the item they hold; when none holds it the test fails.
        return dialog().select("item-slot").filter(e -> ((ItemSlot) e).getItem().is(item)).findFirst().orElseThrow();
    }

    /** The "+" of a form section or list, found by the text it is headed with. */
    private static UIElement plus(String selector, String heading) {
        // Within the section or list found by its heading, the first button whose text includes
        // "+" is used.
        return find(dialog(), selector, heading).select("button").filter(b -> texts(b).contains("+")).findFirst().orElseThrow();
    }

    @Test
    void questFormSetsIconDescriptionRequirementsTasksAndRewards() throws Exception {
        click(find(".eq_chapter", "Forms"));
        // A double click on the node opens the quest form for Scroll.
        Ui.doubleClick(Ui.node("Scroll"));
        // The icon box opens the icon picker; a double click on a found item uses it.
        click(dialog().select(".eq_ref_box").findFirst().orElseThrow());
        type("emerald");
        // The tick lets the typed search filter the picker before the emerald slot is looked up.
        ticks(1);
        Ui.doubleClick(slot(Items.EMERALD));
        click(find(find(dialog(), ".eq_desc_row", "Description"), "button", "Edit"));
        click(dialog().select(".eq_desc_edit").findFirst().orElseThrow());
        type("Read it all.");
        press("Done");
        // Requirements are ticked in the quest picker.
        click(plus(".eq_dep_block", "Requires all of"));
        click(find(dialog(), ".eq_picker_row", "Seal"));
        // The picker's button label counts the ticked quests, here one.
        press("Add 1 quest");
        // A task and a reward from the type cards: a kill task whose entity comes from the registry list,
        // and an item reward picked with its count.
        click(plus(".eq_entry_list", "Tasks"));
        click(find(dialog(), ".eq_card", "Kill"));
        // Choose opens the entity registry list, which "zombie" then filters before a double click
        // picks "minecraft:zombie".
        click(find(find(dialog(), ".eq_form_row", "Match entity"), ".eq_ref", "Choose"));
        type("zombie");
        ticks(1);
        Ui.doubleClick(find(dialog(), ".eq_picker_row", "minecraft:zombie"));
        fill("Count", "3");
        click(plus(".eq_entry_list", "Rewards"));
        click(find(dialog(), ".eq_card", "Item"));
        click(slot(Items.APPLE));
        // The click selects the apple, and "+" raises its count from 1 to 2, the "count": 2
        // checked below.
        click(find(dialog(), "button", "+"));
        press("Use item");
        press("Done");
        String quest = read("chapters/forms/scroll.json");
        // Each fragment is checked on its own so a failure names the missing part and shows the
        // whole file.
        for (String part : new String[] {"\"icon\": \"minecraft:emerald\"", "\"Read it all.\"", "\"forms/seal\"", "\"type\": \"kill\"",
                "\"entity\": \"minecraft:zombie\"", "\"count\": 3", "\"item\": \"minecraft:apple\"", "\"count\": 2"})
            assertTrue(quest.contains(part), part + " in " + quest);
    }
}

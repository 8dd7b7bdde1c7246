package example.neoforge;

import static example.neoforge.EditorTest.CHAPTERS;
import static example.neoforge.EditorTest.openEditor;
import static example.neoforge.EditorTest.read;
import static example.neoforge.Ui.click;
import static example.neoforge.Ui.dialog;
import static example.neoforge.Ui.doubleClick;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.menu;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.texts;
import static example.neoforge.Ui.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ItemSlot;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;

import dev.pellatec.embersquesting.client.editor.ResourcePicker;
import dev.pellatec.embersquesting.client.image.PackFolder;
import dev.pellatec.embersquesting.client.ui.Description;

import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor's pickers, opened from the forms as an operator uses them, and files imported into the pack. */
class EditorPickersTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Picks holds one quest every two cells, from x 0 to 6. Media starts empty for the
        // imported decorations.
        start(EXAMPLE,
                CHAPTERS + "picks/chapter.json", "{\"title\": \"Picks\"}",
                CHAPTERS + "picks/gem.json", "{\"title\": \"Gem\"}",
                CHAPTERS + "picks/wall.json", "{\"title\": \"Wall\", \"x\": 2}",
                CHAPTERS + "picks/sieve.json", "{\"title\": \"Sieve\", \"x\": 4}",
                CHAPTERS + "picks/mesh.json", "{\"title\": \"Mesh\", \"x\": 6}",
                CHAPTERS + "media/chapter.json", "{\"title\": \"Media\"}");
    }

    /** Each test works on the open book in edit mode. */
    @BeforeEach
    void editing() {
        openEditor();
    }

    /** Opens the quest's form from its node on the Picks chapter. */
    private static void edit(String title) {
        click(find(".eq_chapter", "Picks"));
        doubleClick(node(title));
    }

    /** Clicks the open layer's button and lets an edit reach the server and come back. */
    private static void press(String button) {
        click(find(dialog(), "button", button));
        ticks(1);
    }

    /** The open picker's first element of the selector whose tooltip names the id. */
    private static UIElement tipped(String selector, String id) {
        // The tooltip is matched as a substring, and the first match wins.
        return dialog().select(selector).filter(e -> Ui.tooltip(e).contains(id)).findFirst().orElseThrow();
    }

    /**
     * This is the first item slot of the open layer that holds the item. It throws when none does.
     */
    private static UIElement slot(Item item) {
        return dialog().select("item-slot").filter(e -> ((ItemSlot) e).getItem().is(item)).findFirst().orElseThrow();
    }

    /** Adds a task from the type cards of the open quest form. */
    private static void task(String card) {
        // The Tasks list's add button is the one whose text has a "+".
        click(find(dialog(), ".eq_entry_list", "Tasks").select("button").filter(b -> texts(b).contains("+")).findFirst().orElseThrow());
        click(find(dialog(), ".eq_card", card));
    }

    /** Opens the filter builder from a new apple item task of the quest. */
    private static void filterBuilder(String quest) {
        edit(quest);
        task("Item");
        doubleClick(slot(Items.APPLE));
        click(find(find(dialog(), ".eq_form_row", "Filter"), "button", "…"));
    }

    @Test
    void itemPickerOpensTheIconLibrary() throws Exception {
        edit("Gem");
        click(dialog().select(".eq_ref_box").findFirst().orElseThrow());
        click(find(dialog(), "button", "Icon library"));
        ticks(1);
        assertTrue(texts(dialog()).contains("3 textures"), texts(dialog()).toString());
        doubleClick(tipped("item-slot", "embersquesting:textures/gui/icons/star.png"));
        press("Done");
        assertTrue(read("chapters/picks/gem.json").contains("\"icon\": \"embersquesting:textures/gui/icons/star.png\""), read("chapters/picks/gem.json"));
    }

    @Test
    void blockPickerTakesAStateAndAColourTerm() throws Exception {
        edit("Wall");
        task("Place block");
        click(find(find(dialog(), ".eq_form_row", "Block"), ".eq_ref", "Choose"));
        type("basalt");
        ticks(1);
        // Basalt has an axis, which the state selector then sets to x.
        click(tipped("item-slot", "minecraft:basalt"));
        ((Selector<String>) dialog().select(".eq_block_state_axis").findFirst().orElseThrow()).setSelected("x");
        assertEquals(List.of("minecraft:basalt[axis=x]"), texts(find("#eq_block_spec")));
        // The colour button writes a ~colour term beside what was typed; it only orders the matches.
        click(find("#eq_block_color"));
        ((ColorSelector) dialog().select("color-selector").findFirst().orElseThrow()).setColor(0xffff0000, true);
        // This Done closes only the colour picker. The block picker stays open with its search
        // box.
        press("Done");
        ticks(1);
        assertEquals("basalt ~ff0000", ((TextField) dialog().select("text-field").findFirst().orElseThrow()).getText());
        assertTrue(texts(dialog()).contains("1 block"), texts(dialog()).toString());
        click(find("#eq_block_use"));
        press("Done");
        assertTrue(read("chapters/picks/wall.json").contains("\"block\": \"minecraft:basalt[axis=x]\""), read("chapters/picks/wall.json"));
    }

    @Test
    void filterBuilderPreviewsWhatTheFilterMatches() throws Exception {
        filterBuilder("Sieve");
        for (Item item : List.of(Items.STICK, Items.PAPER)) {
            click(dialog().select(".eq_filter_add").findFirst().orElseThrow());
            menu("Item");
            doubleClick(slot(item));
            ticks(5);
        }
        assertTrue(texts(dialog()).contains("2 matches"), texts(dialog()).toString());
        // The first Done closes the filter builder and the second the quest form. The file is read
        // only after the second.
        press("Done");
        press("Done");
        // Items added one after another are joined under or, in the order added.
        assertTrue(read("chapters/picks/sieve.json").contains("\"filter\": \"or(item(minecraft:stick) item(minecraft:paper))\""), read("chapters/picks/sieve.json"));
    }

    @Test
    void filterTextIsTypedThroughUnparseableStates() throws Exception {
        filterBuilder("Mesh");
        var box = (TextField) dialog().select(".eq_filter_text").findFirst().orElseThrow();
        click(box);
        // The box is cleared first, so it holds exactly what is typed below.
        Ui.erase();
        // Half a filter does not parse; the box still takes it, the tree locks and Done waits.
        type("item(minecraft:stick");
        ticks(1);
        assertEquals("item(minecraft:stick", box.getText());
        assertFalse(find(dialog(), "button", "Done").isActive());
        type(")");
        ticks(1);
        // The closing parenthesis makes the filter parse, so Done works again.
        press("Done");
        press("Done");
        assertTrue(read("chapters/picks/mesh.json").contains("\"filter\": \"item(minecraft:stick)\""), read("chapters/picks/mesh.json"));
    }

    @Test
    void importedImagesAndVideosArePickedFromThePack() throws Exception {
        // What the import does with the file the dialog hands back: copy it into the pack and forget the old listing.
        Path png = Files.createTempFile("badge", ".png");
        // A blank 16 × 16 image is enough to import.
        ImageIO.write(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "png", png.toFile());
        // The copy returns the new texture's id, which the picker's tooltip must contain.
        String texture = PackFolder.copy(PackFolder.root(), png);
        ResourcePicker.forgetTexture(Identifier.parse(texture));
        Path mpg = Files.createTempFile("clip", ".mpg");
        Files.write(mpg, new byte[] {0, 0, 1, (byte) 0xBA, 0x21, 0, 1, 0, 1, (byte) 0x80, 0, 1, 0, 0, 1, (byte) 0xB3, 0x14, 0, (byte) 0xF0, 0x13});
        String video = PackFolder.copyMedia(PackFolder.root(), mpg, true, PackFolder.FFMPEG).id();
        ResourcePicker.invalidate();

        click(find(".eq_chapter", "Media"));
        for (String[] kind : new String[][] {{"Image", texture}, {"Video", video}}) {
            var graph = find("#eq_graph");
            // The right button at 16, 16 px lands in the middle of the first cell.
            Ui.click(graph, 1, graph.getPositionX() + 16, graph.getPositionY() + 16);
            menu("Add decoration", kind[0]);
            // The resource row's button reads three dots.
            click(find(dialog().select(".eq_form_resource").findFirst().orElseThrow(), "button", "..."));
            // Textures show as slots named by their tooltips, other files as rows.
            doubleClick(kind[0].equals("Image") ? tipped("item-slot", kind[1]) : find(dialog(), ".eq_picker_row", kind[1]));
            press("Done");
        }
        String chapter = read("chapters/media/chapter.json");
        // Both ids are written into the chapter's decorations.
        assertTrue(chapter.contains("\"" + texture + "\"") && chapter.contains("\"" + video + "\""), chapter);
    }
}

package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.menu;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.rightClick;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.editor.ClientEditor;

import java.nio.file.Files;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The editor's map: right-click menus, drags, lines, decorations, clipboard, history and keys, as an operator uses them. */
class EditorMapTest extends GameTest {
    private static final String CHAPTERS = "config/embersquesting/chapters/";

    @BeforeAll
    static void up() throws Exception {
        // The quest panel stays beside the map, where the editor can use it, rather than popping up.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                CHAPTERS + "menus/chapter.json", "{\"title\": \"Menus\"}",
                CHAPTERS + "menus/alpha.json", "{\"title\": \"Alpha\", \"rewards\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}]}",
                CHAPTERS + "menus/beta.json", "{\"title\": \"Beta\", \"x\": 2}");
    }

    /** Each test works on the open book in edit mode. */
    @BeforeEach
    void editing() {
        game.mc.setScreen(null);
        run("/eq");
        if (!ClientEditor.active()) click(find("#eq_edit"));
        ticks(1);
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
}

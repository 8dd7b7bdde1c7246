/*
 * Sets up a chapter with two quests that hold the same pig locate, with quest details shown on the
 * side. The second quest depends on the first, so it is still locked while the first is available.
 * The locate helper selects a quest, clicks its locate button and ticks for the server's answer,
 * and labels reads what the view then shows. One test checks the shown result, the saved file and
 * the pig's glow, and the other checks the refusal on the locked quest.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Entity;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The locate view: its button asks the server, the answer shows on the page, is kept per world and makes the target glow. */
class LocateTest extends GameTest {
    /**
     * A pig locate within radius 48 that also makes the found pig glow for 10 seconds. Both quests
     * use it.
     */
    private static final String PIG = """
            {"type": "locate", "kind": "entity", "ref": "minecraft:pig", "radius": 48, "glow": true, "glow_seconds": 10}""";

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/chapters/find/chapter.json", "{\"title\": \"Find\"}",
                "config/embersquesting/chapters/find/pig.json",
                "{\"title\": \"Pig\", \"tasks\": [{\"type\": \"checkmark\"}], \"description\": [" + PIG + "]}",
                "config/embersquesting/chapters/find/later.json",
                "{\"title\": \"Later\", \"deps\": {\"all\": [\"pig\"]}, \"tasks\": [{\"type\": \"checkmark\"}], \"description\": [" + PIG + "]}");
    }

    @Test
    void locateFindsThePigShowsWhereAndMakesItGlow() throws Exception {
        Entity pig = EntityTypes.PIG.create(game.server.overworld(), EntitySpawnReason.COMMAND);
        // The pig stands 30 blocks from the origin along z, inside the radius of 48.
        pig.setPos(0, 0, 30);
        game.server.overworld().addFreshEntity(pig);
        UIElement view = locate("find/pig");
        // The view shows a 30s wait along with the pig's translation key and block position.
        assertEquals(List.of("Wait 30s", "entity.minecraft.pig found at 0, 0, 30 (31)"), labels(view));
        // The answer is kept per world as a file under the locate folder; the test reads the first
        // one listed.
        Path saved = Files.list(folder.resolve("config/embersquesting/locate")).findFirst().orElseThrow();
        assertTrue(Files.readString(saved).contains(":{\"name\":\"entity.minecraft.pig\",\"dimension\":\"minecraft:overworld\","
                + "\"x\":0,\"y\":0,\"z\":30}"), Files.readString(saved));
        assertTrue(game.mc.shouldEntityAppearGlowing(pig), "the found pig glows");
    }

    @Test
    void aLockedQuestsLocateIsRefused() throws Exception {
        // For the locked quest the view keeps its Locate label and adds the refusal, with no
        // position.
        assertEquals(List.of("Locate", "Locating is not allowed"), labels(locate("find/later")));
    }

    /** Shows the quest and presses its locate button, then waits for the server's answer. */
    private static UIElement locate(String quest) throws InterruptedException {
        // The server takes one locate request per player each half second.
        Thread.sleep(600);
        // Selecting the quest shows it on the quest screen, whose UI tree is then searched for the
        // locate view by style class.
        QuestScreen.select(quest);
        UIElement view = QuestScreen.current().modularUI.ui.rootElement.select(".eq_locate").findFirst().orElseThrow();
        view.select(".eq_locate_button").findFirst().orElseThrow().fire("mouseClick");
        ticks(2);
        return view;
    }

    private static List<String> labels(UIElement view) {
        // Only displayed labels are kept, in tree order, so the list holds what the page shows.
        return view.stream().filter(e -> e instanceof Label && e.isDisplayed()).map(e -> ((Label) e).getText().getString()).toList();
    }
}

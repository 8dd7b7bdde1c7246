package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.client.world.WorldView;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A chapter shown as a world: built from its quest map off the game thread, its quests picked on it, its land revealed as they open. */
class WorldViewTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The land style lays isle out as a world. The mill chapter names a world whose mod is
        // absent.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/pack/assets/eqpack/quest_styles/land.json", "{\"layout\": \"world\"}",
                "config/embersquesting/chapters/isle/chapter.json", "{\"title\": \"Isle\", \"style\": \"eqpack:land\"}",
                "config/embersquesting/chapters/isle/a.json", "{\"title\": \"A\", \"x\": 0, \"y\": 0, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/isle/b.json",
                "{\"title\": \"B\", \"x\": 4, \"y\": 0, \"deps\": {\"all\": [\"a\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/isle/c.json",
                "{\"title\": \"C\", \"x\": 8, \"y\": 0, \"deps\": {\"all\": [\"b\"]}, \"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/pack/assets/eqpack/eq_worlds/mill.json",
                "{\"form\": \"ground\", \"requires\": {\"mod\": \"somemod\", \"fallback\": \"plains\"}, "
                        + "\"decorations\": [{\"type\": \"tree\", \"log\": \"somemod:log\", \"leaves\": \"somemod:leaves\"}], "
                        + "\"mobs\": [{\"type\": \"somemod:thing\"}]}",
                "config/embersquesting/chapters/mill/chapter.json", "{\"title\": \"Mill\", \"world\": \"eqpack:mill\"}");
    }

    @Test
    void chapterWorldIsBuiltPickedAndRevealed() throws InterruptedException {
        QuestScreen.open("main", "isle");
        WorldView world = QuestScreen.current().modularUI.ui.rootElement.select(".eq_world_view").map(WorldView.class::cast)
                .findFirst().orElseThrow();
        // The world is raised on the mesher's thread; the view takes it up on a later tick.
        for (int i = 0; i < 1000 && (world.loading() || world.coreSize() == 0); i++) {
            ticks(1);
            Thread.sleep(10);
        }
        // Isle names no world, so the meadow theme is used.
        assertEquals("embersquesting:meadow", world.theme().id().toString());
        assertTrue(world.coreSize() > 0 && world.shellSize() > 0, "the world has land");
        // C is two steps from anything open, so its land is still veiled and it can't be picked.
        assertNotNull(world.rect("isle/a"));
        assertNull(world.rect("isle/c"));
        // Picking a veiled quest selects nothing.
        world.pick("isle/c");
        assertNull(world.selected());
        world.pick("isle/a");
        // The figure starts at A, so A opens at once.
        assertEquals(List.of("isle/a", "A"), List.of(world.selected(), title()));
        run("/eq complete isle/a");
        // Completing A opens B, which brings C within one step and unveils its land.
        assertNotNull(world.rect("isle/c"));
        // The figure walks over from A; C opens once it gets there.
        world.pick("isle/c");
        // Up to 200 ticks for the figure to walk to C.
        for (int i = 0; i < 200 && !title().equals("C"); i++) ticks(1);
        assertEquals(List.of("isle/c", "C"), List.of(world.selected(), title()));
        // Closing the screen keeps later tests from starting on it.
        game.mc.gui.setScreen(null);
    }

    @Test
    void worldOfAnAbsentModFallsBack() {
        // somemod is absent, so its log, leaves and mob aren't registered; the fallback stands in, so they aren't problems.
        assertEquals(List.of(), run("/eq validate").stream().filter(line -> line.contains("mill")).toList());
        // The plains fallback is the theme in place of the absent mod's world.
        assertEquals("embersquesting:plains", WorldDefs.theme(ClientQuests.book().chapters().get("mill")).id().toString());
    }

    private static String title() {
        // The title label of the quest panel.
        return QuestScreen.current().modularUI.ui.rootElement.selectId("eq_panel_title").map(Label.class::cast).findFirst()
                .orElseThrow().getText().getString();
    }
}

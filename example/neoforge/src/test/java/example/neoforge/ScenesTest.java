/*
 * Checks two client features on a shared game that up() starts once: a scene in a quest
 * description, which builds a structure file into a diorama level and steps through captions and
 * placed blocks, and the build guide, which pins a build task's preview in the world and tracks
 * its progress. The first test works through the quest screen's UI elements. The second posts the
 * use-key event and reads the saved previews file and BuildGuide.pins(). blocks, labels and pins
 * turn what is on screen into plain strings, and tap presses a key across two ticks.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Scene;

import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.guide.BuildGuide;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Scenes in quest descriptions (a structure diorama played step by step) and the build guide a build task pins in the world. */
class ScenesTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Paths are followed by their contents: the side details layout, the show quest with a
        // two-step scene over hut.nbt whose second step places glass at (0, 1, 0), and the pillar
        // quest with a build task of two one-block layers, stone under glass.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/chapters/build/chapter.json", "{\"title\": \"Build\"}",
                "config/embersquesting/chapters/build/show.json", """
                {"title": "Show", "tasks": [{"type": "checkmark"}], "description": [{"type": "scene",
                 "structure": "eqpack:structures/hut.nbt", "steps": [
                   {"ticks": 20, "caption": "The floor"},
                   {"ticks": 20, "caption": "A window", "place": [{"pos": [0, 1, 0], "block": "minecraft:glass"}]}]}]}""",
                "config/embersquesting/chapters/build/pillar.json", """
                {"title": "Pillar", "tasks": [{"type": "build", "layers": [["s"], ["g"]],
                 "key": {"s": "minecraft:stone", "g": "minecraft:glass"}}]}""");
        // A two-block structure as /eq scene capture writes it: stone, then planks beside it.
        structure("config/embersquesting/pack/assets/eqpack/structures/hut.nbt", new BlockPos(2, 1, 1),
                List.of("minecraft:stone", "minecraft:oak_planks"), BlockPos.ZERO, new BlockPos(1, 0, 0));
    }

    @Test
    void sceneBuildsTheStructureAndPlaysItsStepsWithCaptions() {
        QuestScreen.select("build/show");
        UIElement view = QuestScreen.current().modularUI.ui.rootElement.select(".eq_content_scene").findFirst().orElseThrow();
        // The diorama is the Scene renderer's own Level, so the checks below read block states
        // straight from it.
        Level diorama = view.select(".eq_scene").map(Scene.class::cast).findFirst().orElseThrow().getRenderer().world;
        // The first step shows the hut's stone and planks, with air at (0, 1, 0), where only the
        // second step puts glass.
        assertEquals(List.of("minecraft:stone", "minecraft:oak_planks", "minecraft:air"), blocks(diorama));
        // Three materials are counted: stone and planks from the structure, plus the glass a later
        // step places.
        assertEquals(List.of("Materials (3)"), labels(view, ".eq_scene_materials_title"));
        view.select(".eq_sc_next").findFirst().orElseThrow().fire("mouseClick");
        assertEquals(List.of("A window"), labels(view, ".eq_scene_subtitle"));
        assertEquals(List.of("minecraft:stone", "minecraft:oak_planks", "minecraft:glass"), blocks(diorama));
        // Going back also takes the second step's glass out again, so the diorama returns to
        // exactly the first step's blocks.
        view.select(".eq_sc_prev").findFirst().orElseThrow().fire("mouseClick");
        assertEquals(List.of("The floor"), labels(view, ".eq_scene_subtitle"));
        assertEquals(List.of("minecraft:stone", "minecraft:oak_planks", "minecraft:air"), blocks(diorama));
        // A scene on screen reads the keyboard through GLFW as it ticks.
        ticks(1);
        // Closing the screen keeps the scene from reading input in later ticks or tests.
        game.mc.gui.setScreen(null);
    }

    @Test
    void buildGuidePinsThePreviewStepsLayersAndShowsWhatIsMissing() throws Exception {
        Level world = game.mc.level;
        // The dirt is the block the preview is set on; aiming at its top face puts the anchor one
        // block higher, at (5, 64, 5).
        world.setBlockAndUpdate(new BlockPos(5, 63, 5), Blocks.DIRT.defaultBlockState());
        QuestScreen.select("build/pillar");
        // Clicking the task's preview button puts the guide into placing mode for build/pillar.
        QuestScreen.current().modularUI.ui.rootElement.select(".eq_task_preview").findFirst().orElseThrow().fire("mouseClick");
        // The player, a few blocks off, aims at the top of the dirt and right-clicks to set the preview down.
        game.mc.player.setPos(5.5, 64, 9.5);
        game.mc.hitResult = new BlockHitResult(new Vec3(5.5, 64, 5.5), Direction.UP, new BlockPos(5, 63, 5), false);
        ticks(1);
        InputEvent.InteractionKeyMappingTriggered use = NeoForge.EVENT_BUS.post(
                new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND));
        // A cancelled event means the guide took the right-click for itself instead of passing it
        // on as a normal use.
        assertTrue(use.isCanceled());
        Path previews = folder.resolve("config/embersquesting/previews");
        // The previews folder holds one file per saved pin, and here only this pin has been saved.
        Path saved = Files.list(previews).findFirst().orElseThrow();
        assertTrue(Files.readString(saved).contains("{\"quest\":\"build/pillar\",\"scene\":0,"), Files.readString(saved));
        assertTrue(Files.readString(saved).contains(",\"anchor\":[5,64,5],"), Files.readString(saved));
        ticks(1);
        // Reads as quest, blocks done out of total, shown layer: none of the two blocks is placed,
        // and layer 1 is on view.
        assertEquals(List.of("build/pillar 0/2 layer 1"), pins());
        tap(EqKeys.LAYER_UP);
        assertEquals(List.of("build/pillar 0/2 layer 2"), pins());
        // Both blocks are counted as missing, not just the shown layer's glass, since neither has
        // been placed yet.
        tap(EqKeys.PREVIEW_MISSING);
        assertEquals("2 blocks missing", game.mc.gui.hud.overlayMessage.getString());
        // Stone at the anchor fills layer one, raising done to 1 of 2 while the view stays on
        // layer 2.
        world.setBlockAndUpdate(new BlockPos(5, 64, 5), Blocks.STONE.defaultBlockState());
        ticks(1);
        assertEquals(List.of("build/pillar 1/2 layer 2"), pins());
        world.setBlockAndUpdate(new BlockPos(5, 65, 5), Blocks.GLASS.defaultBlockState());
        ticks(1);
        // With the glass in place the build is complete, so the pin is dropped and the saved file
        // is rewritten as an empty list.
        assertEquals(List.of(), pins());
        assertEquals("[]", Files.readString(saved).strip());
    }

    private static List<String> pins() {
        return BuildGuide.pins().stream().map(p -> p.quest() + " " + p.done() + "/" + p.total()
                + " layer " + p.layer()).toList();
    }

    /**
     * The key is held for one tick so the client sees the press, then released for a tick so the
     * next tap starts from a released key.
     */
    private static void tap(KeyMapping key) {
        key.setDown(true);
        ticks(1);
        key.setDown(false);
        ticks(1);
    }

    private static List<String> blocks(Level diorama) {
        // These are the hut's two block positions plus the spot the second step fills, in that
        // order.
        return List.of(new BlockPos(0, 0, 0), new BlockPos(1, 0, 0), new BlockPos(0, 1, 0)).stream()
                .map(pos -> BuiltInRegistries.BLOCK.getKey(diorama.getBlockState(pos).getBlock()).toString()).toList();
    }

    private static List<String> labels(UIElement view, String selector) {
        // Hidden elements are skipped, so only the current step's caption is returned; every
        // element the selector matches must be a Label, or the cast fails.
        return view.select(selector).filter(UIElement::isDisplayed).map(e -> ((Label) e).getText().getString()).toList();
    }
}

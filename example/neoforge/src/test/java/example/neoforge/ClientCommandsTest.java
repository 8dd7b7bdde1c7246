/*
 * Types the client's /eq commands as a player would and checks the replies and the files they
 * write. The areas covered are quest status, build guides, scene capture, screen packs, themes and
 * world definitions. The setup writes a one-task build chapter and a world whose sky has an empty
 * colour list. Several tests go on from the command into the UI: they open a screen or editor,
 * click through it, and read back the files saved afterwards. Helpers make a block hit aimed at
 * the top of a block, and read a file under the game folder.
 */
package example.neoforge;

import static example.neoforge.Ui.click;
import static example.neoforge.Ui.dialog;
import static example.neoforge.Ui.find;
import static example.neoforge.Ui.node;
import static example.neoforge.Ui.root;
import static example.neoforge.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.ui.elements.ColorSelector;

import dev.pellatec.embersquesting.client.tools.ScreenEditor;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's /eq commands, typed as the player types them: the client dispatcher first, the server for the rest. */
class ClientCommandsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/chapters/build/chapter.json", "{\"title\": \"Build\"}",
                "config/embersquesting/chapters/build/hut.json", "{\"title\": \"Hut\", \"tasks\": [{\"type\": \"build\", "
                        + "\"layers\": [[\"ss\", \"ss\"], [\"s.\", \"..\"]], \"key\": {\"s\": \"minecraft:stone\"}}]}",
                // A sky that stores no colours yet.
                "config/embersquesting/pack/assets/eqtest/eq_worlds/dusk.json", "{\"form\": \"island\", \"sky\": {\"colors\": []}}");
    }

    private static BlockHitResult at(BlockPos pos) {
        // Aims at the centre of the block, from the top face, as if the player were looking at it.
        return new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
    }

    private static String read(String path) throws Exception {
        return Files.readString(folder.resolve(path));
    }

    @Test
    void statusListsTheSyncedQuests() {
        // The synced quest list includes quests beyond the build chapter written here.
        assertEquals(List.of("basics/first_steps AVAILABLE", "build/hut AVAILABLE"), run("/eq status"));
    }

    @Test
    void guideCommandsActOnThePlacedPreview() throws Exception {
        assertEquals(List.of("No build guides"), run("/eq guide list"));
        // With no preview placed there is nothing to change a layer on.
        assertEquals(List.of("No build preview is open"), run("/eq guide layer 2"));
        // The build task's preview button hands a preview to carry; the use key sets it down where the player looks.
        run("/eq");
        click(find(".eq_chapter", "Build"));
        click(node("Hut"));
        click(find(".eq_task_preview"));
        // Points the crosshair at 4, 1, 4, and one tick passes before the use key is fired.
        game.mc.hitResult = at(new BlockPos(4, 1, 4));
        ticks(1);
        // The key event is cancelled, so placing the preview takes the use key in place of the
        // normal interaction.
        assertTrue(NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND)).isCanceled());
        // The hut's key maps s to stone. The layers hold four s in the first and one in the
        // second, so 5 blocks in all, none placed yet.
        assertEquals(List.of("Hut in minecraft:overworld at 4, 1, 4: 0 of 5 placed"), run("/eq guide list"));
        // The hut has two layers, so asking for layer 9 shows layer 2, the last one.
        assertEquals(List.of("Showing layer 2"), run("/eq guide layer 9"));
        assertEquals(List.of("Showing layer 1"), run("/eq guide layer auto"));
        assertEquals(List.of("Guide mode: Whole build"), run("/eq guide mode whole"));
        String previews;
        // The directory stream is closed by the try block. The test takes the first file and
        // expects it to be the one preview just placed.
        try (var files = Files.list(folder.resolve("config/embersquesting/previews"))) {
            previews = folder.relativize(files.toList().getFirst()).toString();
        }
        assertTrue(read(previews).contains("\"quest\":\"build/hut\""), read(previews));
        assertEquals(List.of("Build guides cleared"), run("/eq guide clear"));
        assertEquals(List.of("No build guides"), run("/eq guide list"));
        // Clearing the guides leaves the preview file as an empty JSON array rather than deleting
        // it.
        assertEquals("[]", read(previews));
    }

    @Test
    void sceneCaptureIsSavedIntoThePackAndInserted() throws Exception {
        assertEquals(List.of("Gave a scene wand to Player", "Inventory: 1 embersquesting:scene_wand"), run("/eq scene give"));
        var level = game.player.level();
        for (BlockPos corner : List.of(new BlockPos(10, 0, 10), new BlockPos(12, 2, 12))) {
            // Uses the wand on two opposite corners to mark the selection.
            game.player.getMainHandItem().getItem().useOn(new UseOnContext(level, game.player, InteractionHand.MAIN_HAND, at(corner)));
        }
        var out = run("/eq scene capture shed");
        // The corners run from 10 to 12 inclusive on each axis, so 3 blocks each way.
        assertEquals("Captured shed (3x3x3) Insert scene", out.getLast(), out.toString());
        assertTrue(Files.size(folder.resolve("config/embersquesting/pack/assets/eqpack/structures/shed.nbt")) > 0);
        // With no description editor open the scene line goes to the clipboard.
        assertEquals(List.of(), run("/eq insertscene shed"));
        assertEquals("{\"type\":\"scene\",\"structure\":\"eqpack:structures/shed.nbt\",\"slice\":\"upto\"}",
                game.mc.keyboardHandler.getClipboard());
        assertEquals(List.of("Not a valid scene name: Bad-Name"), run("/eq insertscene Bad-Name"));
        // Given as numbers, the selection 0 0 0 to 1 2 3 counts both ends: 2 by 3 by 4.
        assertEquals(List.of("Selection 2x3x4 Scene capture set"), run("/eq scene capture 0 0 0 1 2 3"));
    }

    @Test
    void screenNewMakesAPackAndABookAndOpensIt() throws Exception {
        // Bad is refused as a screen id. minecraft is refused with its own reply, as reserved.
        assertEquals(List.of("Not a valid screen id: Bad"), run("/eq screen new Bad"));
        assertEquals(List.of("minecraft is reserved"), run("/eq screen new minecraft"));
        assertEquals(List.of("Unknown template nine; use one of blank, ledger, board, starchart, tracker"), run("/eq screen new slate nine"));
        var out = run("/eq screen new slate ledger");
        // The reply holds several lines, so the test checks that the lines it needs are present
        // and prints the whole reply if one is missing.
        assertTrue(out.contains("Made screen slate from template ledger"), out.toString());
        // The pack is on and reloaded already, so what comes next is work on the screen.
        assertTrue(out.contains("Next, edit it in the screen editor, check it for problems or inspect it: [Edit] [Check] [Inspect]"),
                out.toString());
        assertTrue(read("resourcepacks/slate/assets/slate/quest_styles/ledger.json").contains("slate:"));
        assertTrue(Files.exists(folder.resolve("config/embersquesting/books/slate/book.json")));
        // The new resource pack is turned on in options.txt as file/slate.
        assertTrue(read("options.txt").contains("\"file/slate\""), read("options.txt"));
        // Once the server has the new book, the book opens on it, styled by the pack just turned on.
        assertTrue(root().hasClass("eq_style_slate_ledger"), root().getClasses().toString());
        assertTrue(run("/eq status").contains("slate/first AVAILABLE"));
        assertEquals(List.of("Screen slate already exists"), run("/eq screen new slate"));
        assertEquals(List.of("slate:ledger: no problems"), run("/eq screen check slate:ledger"));
        // Reload found no changed files, then reports the screen's state.
        assertEquals(List.of("Reloaded 0 files", "slate:ledger: ok"), run("/eq screen reload"));
        // Making a screen started watching its files.
        assertEquals(List.of("Stopped watching"), run("/eq screen watch"));
        run("/eq screen edit slate:ledger");
        assertInstanceOf(ScreenEditor.class, game.mc.gui.screen());
        assertTrue(texts(root()).contains("slate.ui.nbt"), texts(root()).toString());
    }

    @Test
    void screenToolsReportAndToggle() {
        assertEquals(List.of("Inspector on"), run("/eq screen inspect"));
        assertEquals(List.of("Inspector off"), run("/eq screen inspect"));
        // The second reply line describes the node part. The first is not checked here.
        assertEquals("eq_template_node: A map node, given class eq_node", run("/eq screen parts node").get(1));
        assertEquals(List.of("default uses the default screen"), run("/eq screen check embersquesting:default"));
    }

    @Test
    void themeNewListAndEdit() throws Exception {
        assertEquals("Made theme dusk:dusk from minecraft in pack dusk", run("/eq theme new dusk minecraft").getFirst());
        assertTrue(read("resourcepacks/dusk/assets/dusk/lss/themes/dusk.json").contains("minecraft"));
        // The theme dock opens over the book on the new theme.
        assertEquals(List.of("Dusk", "Based on minecraft"), texts(find(".eq_theme_dock")).subList(0, 2));
        assertTrue(run("/eq theme list").contains("dusk:dusk (Dusk), based on minecraft, file/dusk"));
        // The error lists the themes known at that point, including the one just made.
        assertEquals(List.of("Unknown theme nope; themes: ember, minecraft, dusk:dusk"), run("/eq theme edit nope"));
    }

    @Test
    void worldNewSavesFromTheEditorAndListsIt() throws Exception {
        assertEquals(List.of("Opening world eqtest:cave"), run("/eq world new eqtest:cave"));
        // The new world is only listed after the editor saves it.
        click(find("#eq_world_save"));
        assertTrue(run("/eq world list").contains("eqtest:cave (eqtest:cave), config/embersquesting/pack/assets/eqtest/eq_worlds/cave.json"));
        assertEquals(List.of("World eqtest:cave already exists"), run("/eq world new eqtest:cave"));
        run("/eq world edit eqtest:cave");
        // The editor's first texts are its mode and the file it writes to.
        assertEquals(List.of("Edit", "config/embersquesting/pack/assets/eqtest/eq_worlds/cave.json"), texts(find("#eq_world_editor")).subList(0, 2));
        assertEquals(List.of("Unknown world nope:nope; worlds: meadow, plains, eqtest:cave"), run("/eq world edit nope:nope"));
        assertEquals(List.of("No worlds fell back"), run("/eq world fallbacks"));
        // A sky colour picked where none are stored, then cancelled, leaves none stored.
        click(find(find("#eq_world_editor"), "button", "Cancel"));
        run("/eq world edit eqtest:dusk");
        // Opens the colour picker from the first swatch of the Colours row.
        click(find(".eq_form_row", "Colours").select(".eq_theme_swatch").findFirst().orElseThrow());
        // Every pick is stored at once, padding the colours to five; Cancel has to take all of that back.
        ((ColorSelector) find("color-selector")).setColor(0xffff0000, true);
        click(find(dialog(), "button", "Cancel"));
        click(find("#eq_world_save"));
        // Saved, the sky is left without colours again rather than with the picked one and its padding.
        String saved = read("config/embersquesting/pack/assets/eqtest/eq_worlds/dusk.json");
        // No colors key at all is saved, matching the empty list the file started with.
        assertFalse(saved.contains("colors"), saved);
    }
}

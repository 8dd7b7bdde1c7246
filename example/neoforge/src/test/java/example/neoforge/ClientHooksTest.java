/*
 * Drives the client side of the quest book through the loader's event bus and simulated input, and
 * checks what each hook does to screens, settings, files and drawn output. One game, started once
 * in up with a fixed set of books, chapters and quests, backs every test, so most tests end by
 * closing the screen or clearing guide and grab state. The helpers imitate the game's own paths.
 * tap flips a key mapping down and up with a tick after each, and press posts the screen key event
 * before handing the key to the screen. frame posts the after-level render stage for a chosen
 * camera and reports what was drawn, and panel captures the text a block entity's renderer
 * submits.
 */
package example.neoforge;

import static example.neoforge.Ui.find;
import static example.neoforge.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pellatec.embersquesting.block.QuestLink;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.guide.BuildGuide;
import dev.pellatec.embersquesting.client.tools.ScreenTools;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.neoforge.NeoForgeBlocks;
import dev.pellatec.embersquesting.net.C2SLinkPayload;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.LevelRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.client.event.RecipesReceivedEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client's hooks into the game: its keys, the screen key events, and what the loader's client events hand it. */
class ClientHooksTest extends GameTest {
    /**
     * The hooks chapter's quest files sit under this folder, and the tests address those quests as
     * hooks/<name> in commands and selections.
     */
    private static final String HOOKS = "config/embersquesting/chapters/hooks/";

    @BeforeAll
    static void up() throws Exception {
        // start takes files as alternating path and content pairs. These are the client settings,
        // a second book named atlas bound to the J key with one chapter, Maps, and the hooks
        // chapter. After gems, its quests are laid out at x 2, 4, 6 and 8. Errand is accepted by
        // hand, Craft shows a stick recipe, Pillar is a two-layer build and Orchard asks for five
        // apples and a checkmark.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/books/atlas/book.json", "{\"title\": \"Atlas\", \"key\": \"key.keyboard.j\"}",
                "config/embersquesting/books/atlas/chapters/maps/chapter.json", "{\"title\": \"Maps\"}",
                HOOKS + "chapter.json", "{\"title\": \"Hooks\"}",
                HOOKS + "gems.json", "{\"title\": \"Gems\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:emerald\", \"count\": 5}]}",
                HOOKS + "errand.json", "{\"title\": \"Errand\", \"x\": 2, \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}]}",
                HOOKS + "craft.json", "{\"title\": \"Craft\", \"x\": 4, \"description\": [{\"type\": \"recipe\", \"recipe\": \"minecraft:stick\"}]}",
                HOOKS + "pillar.json", "{\"title\": \"Pillar\", \"x\": 6, \"tasks\": [{\"type\": \"build\", \"layers\": [[\"s\"], [\"g\"]], "
                        + "\"key\": {\"s\": \"minecraft:stone\", \"g\": \"minecraft:glass\"}}]}",
                HOOKS + "orchard.json", "{\"title\": \"Orchard\", \"x\": 8, \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:apple\", "
                        + "\"count\": 5}, {\"type\": \"checkmark\"}]}");
    }

    /** A press and release of a bound key, as the game's input gives it, a client tick after each. */
    static void tap(KeyMapping key) {
        // The tick between down and up lets the client's tick see the key held. The tick after
        // release lets it see the key up again before the next tap.
        key.setDown(true);
        ticks(1);
        key.setDown(false);
        ticks(1);
    }

    /** A key pressed over the open screen, as the game's keyboard handler sends it: the loader's event first, then the screen. */
    static boolean press(int key, int modifiers) {
        // A screen must be open: when the event is not cancelled, the screen's own handler is
        // called on it.
        Screen screen = game.mc.gui.screen();
        // The scancode is left at 0, so the key code and modifier bits carry the press.
        KeyEvent event = new KeyEvent(key, 0, modifiers);
        // A cancelled Pre event means a hook took the key, and the short-circuit keeps the screen
        // from seeing it. Otherwise the screen's answer is returned, so true means something used
        // the key.
        return NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled() || screen.keyPressed(event);
    }

    /** The book opened afresh on the chapter, as after closing it. */
    static void reopen() {
        // Clearing the screen first makes the book open from a closed state, as a player reopening
        // it would.
        game.mc.setScreen(null);
        QuestScreen.open("main", "hooks");
    }

    @Test
    void keysOpenTheBookAndABookByItsOwnKeyAndToggleTheTracker() {
        // With no screen open, the open key acts from the world.
        game.mc.setScreen(null);
        tap(EqKeys.OPEN);
        assertEquals("main", QuestScreen.book());
        // Inside the book the same key closes it.
        press(GLFW.GLFW_KEY_K, 0);
        assertNull(game.mc.gui.screen());
        // Each book with its own key gets a mapping named after it, found here among all the
        // game's mappings. orElseThrow fails the test if atlas has none.
        KeyMapping atlas = Stream.of(game.mc.options.keyMappings).filter(k -> k.getName().equals("key.embersquesting.book.atlas"))
                .findFirst().orElseThrow();
        // The mapping's saved key is the one set in the atlas book.json.
        assertEquals("key.keyboard.j", atlas.saveString());
        tap(atlas);
        // The atlas opens on its first and only chapter, Maps.
        assertEquals(List.of("Maps"), texts(find("#eq_title")));
        assertEquals("atlas", QuestScreen.book());
        // J inside the atlas closes it, as K did for the main book.
        press(GLFW.GLFW_KEY_J, 0);
        assertNull(game.mc.gui.screen());

        // The tracker state is read first so the check holds whichever way the settings start.
        boolean shown = ClientSettings.get().tracker().enabled();
        EqKeys.TRACKER.setKey(InputConstants.getKey("key.keyboard.t"));
        tap(EqKeys.TRACKER);
        // One tap flips the setting, and the HUD overlay names the new state: if the tracker was
        // shown, the message reads Quest tracker off.
        assertEquals(!shown, ClientSettings.get().tracker().enabled());
        assertEquals(shown ? "Quest tracker off" : "Quest tracker on", game.mc.gui.hud.overlayMessage.getString());
    }

    @Test
    void screenKeysOpenTheInboxAndTodoPinTheQuestAndToggleTheEditor() throws Exception {
        run("/eq accept hooks/errand");
        // Each key opens a dialog over the book, so the book is reopened fresh before the next
        // key.
        reopen();
        press(GLFW.GLFW_KEY_I, 0);
        assertTrue(texts(find(".eq_inbox")).contains("Nothing to claim"));
        reopen();
        press(GLFW.GLFW_KEY_N, 0);
        assertTrue(texts(find(".eq_todo_dialog")).contains("Errand"));
        reopen();
        // Gems is selected so that P pins that quest.
        QuestScreen.select("hooks/gems");
        press(GLFW.GLFW_KEY_P, 0);
        // The first file listed in the pins folder holds the pinned ids as a JSON list.
        try (var files = Files.list(folder.resolve("config/embersquesting/pins"))) {
            assertEquals("[\"hooks/gems\"]", Files.readString(files.toList().getFirst()));
        }
        // Once editing is bound to E, one press turns the editor on and a second turns it off.
        EqKeys.EDIT.setKey(InputConstants.getKey("key.keyboard.e"));
        press(GLFW.GLFW_KEY_E, 0);
        // The editor state is checked only after a tick has passed since the key.
        ticks(1);
        assertTrue(ClientEditor.active());
        press(GLFW.GLFW_KEY_E, 0);
        ticks(1);
        assertFalse(ClientEditor.active());
        game.mc.setScreen(null);
    }

    @Test
    void screenKeyEventsToggleDebugOnOurScreensAndOpenTheHoveredItemsQuest() {
        // The debug setting is recorded before either press so both checks compare against it.
        EqKeys.DEBUG.setKey(InputConstants.getKey("key.keyboard.f8"));
        boolean debug = ClientSettings.get().debug().enabled();
        // Over an inventory the debug key is left to the game; on the quest screen it toggles the overlay.
        AbstractContainerMenu menu = new AbstractContainerMenu() {};
        // A single slot over inventory index 0 sits at (8, 84) in the menu, so an item put there
        // can be hovered.
        menu.slots.add(new Slot(game.mc.player.getInventory(), 0, 8, 84));
        CreativeModeInventoryScreen inventory = new CreativeModeInventoryScreen(menu);
        game.mc.setScreen(inventory);
        // false: neither the hook nor the creative screen used F8.
        assertFalse(press(GLFW.GLFW_KEY_F8, 0));
        assertEquals(debug, ClientSettings.get().debug().enabled());
        QuestScreen.open();
        // On the quest screen the hook takes F8 and flips the debug setting.
        assertTrue(press(GLFW.GLFW_KEY_F8, 0));
        assertEquals(!debug, ClientSettings.get().debug().enabled());

        // The open key over an emerald in the inventory opens the quest it is used in; not with Ctrl held, nor off the slot.
        game.player.getInventory().setItem(0, new ItemStack(Items.EMERALD));
        // A tick passes after the stack is set, so the inventory shown next has the emerald in
        // slot 0.
        ticks(1);
        game.mc.setScreen(inventory);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(inventory.width, inventory.height);
        // Drawing with the mouse at (0, 0) leaves no slot hovered, so K over the inventory is not
        // taken.
        inventory.extractRenderState(graphics, 0, 0, 0);
        assertFalse(press(GLFW.GLFW_KEY_K, 0));
        // This is the hovered point inside the slot: a 176 by 166 screen centred, the slot at (8,
        // 84) in it, plus 4 pixels. On a 320 by 240 window that gives x = 72 + 8 + 4 = 84 and y =
        // 37 + 84 + 4 = 125.
        int x = (inventory.width - 176) / 2 + 8 + 4, y = (inventory.height - 166) / 2 + 84 + 4;
        // Drawing with the mouse at that point marks the slot as hovered for the key that follows.
        inventory.extractRenderState(graphics, x, y, 0);
        // With Ctrl held, K is not taken, and the inventory stays open.
        assertFalse(press(GLFW.GLFW_KEY_K, GLFW.GLFW_MOD_CONTROL));
        assertInstanceOf(CreativeModeInventoryScreen.class, game.mc.gui.screen());
        // Plain K over the emerald opens the book on Gems, the quest whose task asks for emeralds.
        assertTrue(press(GLFW.GLFW_KEY_K, 0));
        assertEquals(List.of("Gems"), texts(find("#eq_panel_title")));
        // The slot is emptied again so later tests start with the same inventory.
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
        game.mc.setScreen(null);
    }

    @Test
    void recipesFromTheServerFillTheQuestsRecipeContent() {
        QuestScreen.select("hooks/craft");
        // Before any recipes arrive, the recipe content only names the id it could not find.
        assertEquals(List.of("Unknown recipe: minecraft:stick"), texts(find(".eq_recipe_list")));
        // This one bricks ingredient is used twice, giving a two-ingredient recipe.
        Ingredient bricks = new Ingredient(List.of(Items.BRICKS.builtInRegistryHolder()));
        // The recipes event is posted as if the server sent a single recipe under the stick id.
        // The anonymous shaped recipe overrides its type, display list and placement info with
        // fixed values.
        NeoForge.EVENT_BUS.post(new RecipesReceivedEvent(RecipeMap.create(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:stick")), new ShapedRecipe(1, List.of(Optional.of(bricks), Optional.of(bricks))) {
                    @Override public RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }
                    @Override public List<RecipeDisplay> display() { return List.of(); }
                    @Override public PlacementInfo placementInfo() { return new PlacementInfo(List.of(bricks, bricks)); }
                })))));
        // The book is closed and the quest selected again so its content is rebuilt from the
        // received recipes.
        game.mc.setScreen(null);
        QuestScreen.select("hooks/craft");
        // The two ingredients give two slots in the recipe grid.
        assertEquals(2, find(".eq_recipe_grid").select(".eq_recipe_slot").count());
        game.mc.setScreen(null);
    }

    @Test
    void levelRenderDrawsTheGuidesPreviewAndTheWandsCornersAndBossBarsPushTheGuidePanelDown() {
        // A build preview set down a few blocks off, as in ScenesTest.
        game.server.overworld().setBlockAndUpdate(new BlockPos(5, 63, -20), Blocks.DIRT.defaultBlockState());
        // A tick passes after the dirt is placed, before the preview is set down on it.
        ticks(1);
        QuestScreen.select("hooks/pillar");
        // Clicking the Pillar task's preview starts a preview of its stone-and-glass column.
        find(".eq_task_preview").fire("mouseClick");
        game.mc.player.setPos(5.5, 64, -16.5);
        // With the player and crosshair placed like this, the look ray hits the top face of the
        // dirt a few blocks ahead.
        game.mc.hitResult = new BlockHitResult(new Vec3(5.5, 64, -19.5), Direction.UP, new BlockPos(5, 63, -20), false);
        ticks(1);
        // Posting the use-key event sets the preview down where the crosshair points.
        NeoForge.EVENT_BUS.post(new InputEvent.InteractionKeyMappingTriggered(true, InteractionHand.MAIN_HAND));
        // Its outline fades in over a few ticks.
        ticks(4);
        // From the player's eyes, only debug_quads is drawn for the outline.
        assertEquals(List.of("debug_quads"), frame(game.mc.player.getEyePosition()));
        // Tapping the missing-blocks key adds the eq_ghost_xray draw on top of the outline.
        tap(EqKeys.PREVIEW_MISSING);
        ticks(3);
        assertEquals(List.of("debug_quads", "eq_ghost_xray"), frame(game.mc.player.getEyePosition()));
        // Seen from z 200, far from the preview, nothing is drawn.
        assertEquals(List.of(), frame(new Vec3(5.5, 64, 200)));

        // The guide's panel heads the HUD, below the boss bars drawn this frame.
        assertEquals(List.of(11, 27, 11), Stream.of(false, true, false).map(boss -> {
            // A boss bar event posted in a frame moves the panel's first text from y 11 to 27, 16
            // pixels down. The next frame, with no boss event, puts it back at 11.
            if (boss) NeoForge.EVENT_BUS.post(new CustomizeGuiOverlayEvent.BossEventProgress(12, 19));
            ticks(1);
            // This is the y of the first text the GUI drew this tick.
            return game.mc.gameRenderer.gui.texts.getFirst().y();
        }).toList());

        // The other preview keys: a layer up and down again, the mode switched and back, a quarter turn.
        tap(EqKeys.LAYER_UP);
        // The pin reports layer, mode and rotation. The rotation is already CLOCKWISE_180 before
        // any rotate key has been tapped.
        assertEquals("layer 2 LAYER CLOCKWISE_180", guide());
        tap(EqKeys.LAYER_DOWN);
        tap(EqKeys.PREVIEW_RIGHT);
        // The layer is back at 1, and the right key has moved the mode from LAYER to WHOLE.
        assertEquals("layer 1 WHOLE CLOCKWISE_180", guide());
        tap(EqKeys.PREVIEW_LEFT);
        tap(EqKeys.ROTATE_PREVIEW);
        // The left key returned the mode to LAYER, and one rotate tap took CLOCKWISE_180 a quarter
        // turn further, to COUNTERCLOCKWISE_90.
        assertEquals("layer 1 LAYER COUNTERCLOCKWISE_90", guide());
        // The pinned guide is cleared so it is not drawn in the wand check below or in later
        // tests.
        BuildGuide.clear();

        // A scene wand's marked corner is outlined wherever the camera is.
        ItemStack wand = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("embersquesting:scene_wand")));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        ticks(1);
        BlockPos corner = new BlockPos(3, 64, 30);
        // Using the wand on a block marks that block as a scene corner.
        wand.getItem().useOn(new UseOnContext(game.mc.level, game.mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(corner), Direction.UP, corner, false)));
        ticks(1);
        // From z 200, where the preview drew nothing, the marked corner is still outlined.
        assertEquals(List.of("debug_quads"), frame(new Vec3(5.5, 64, 200)));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // The marked corner is cleared so it does not show in later frames.
        SceneGrab.clear();
        game.mc.setScreen(null);
    }

    /**
     * Describes the first pinned guide, for example layer 1 WHOLE CLOCKWISE_180. getFirst throws
     * if no guide is pinned.
     */
    static String guide() {
        BuildGuide.Pinned pin = BuildGuide.pins().getFirst();
        return "layer " + pin.layer() + " " + pin.mode() + " " + pin.rotation();
    }

    /** What a frame drew once the level was: the loader's after-level stage, seen from the camera. */
    static List<String> frame(Vec3 camera) {
        // The draw log is emptied first so the result holds only this stage's draws.
        RenderUtils.drawn.clear();
        LevelRenderState level = new LevelRenderState();
        // The camera position is the only field set on a fresh render state.
        level.cameraRenderState.pos = camera;
        NeoForge.EVENT_BUS.post(new RenderLevelStageEvent.AfterLevel(level));
        // A copy is returned so the result is not emptied when the next frame clears the shared
        // log.
        return List.copyOf(RenderUtils.drawn);
    }

    @Test
    void questScreenBlockShowsItsQuestsLiveProgress() {
        BlockPos pos = new BlockPos(2, 1, -2);
        Block block = NeoForgeBlocks.SCREEN.get();
        BlockState state = block.defaultBlockState();
        game.server.overworld().setBlockAndUpdate(pos, state);
        // setPlacedBy is called after the block is set, as the game calls it after a player places
        // a block.
        block.setPlacedBy(game.server.overworld(), pos, state, game.player, new ItemStack(block));
        ticks(1);
        // Before any link, the panel shows Not linked, split into two lines.
        assertEquals(List.of("Not", "linked"), panel(pos));
        // The link packet ties the block to the whole Orchard quest.
        ClientPacketDistributor.sendToServer(new C2SLinkPayload(pos, "hooks/orchard", QuestLink.WHOLE));
        // Two of the five apples.
        game.player.getInventory().add(new ItemStack(Items.APPLE, 2));
        // Forty ticks pass so the link and the apple progress reach the client.
        ticks(40);
        // The count keeps its room; the task's text is cut to what is left.
        assertEquals(List.of("Orchard", "•", "2/5", "Have...", "•", "Check this off"), panel(pos));
        run("/eq complete hooks/orchard");
        // Completing the quest marks both tasks done and drops the count, which leaves more room
        // for the item task's text.
        assertEquals(List.of("Orchard", "✔", "Have 5 item...", "✔", "Check this off"), panel(pos));
    }

    /** The texts the screen's renderer submits this frame, from the data the client holds. */
    static List<String> panel(BlockPos pos) {
        BlockEntityRenderDispatcher renderers = game.mc.getBlockEntityRenderDispatcher();
        // Extracts the render state the block entity's renderer uses this frame, for the block
        // entity at pos.
        BlockEntityRenderState state = renderers.tryExtractRenderState(game.mc.level.getBlockEntity(pos), 0, null, false);
        List<String> texts = new ArrayList<>();
        // The collector ignores geometry and keeps only submitted text.
        renderers.submit(state, new PoseStack(), new SubmitNodeCollector() {
            @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {}
            @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int light, int color, int background, int outline) {
                StringBuilder line = new StringBuilder();
                // Walks the formatted sequence one code point at a time, dropping styles. The
                // lambda returns true to keep going, because appendCodePoint returns the builder
                // and never null.
                text.accept((index, style, codePoint) -> line.appendCodePoint(codePoint) != null);
                texts.add(line.toString());
            }
        }, new CameraRenderState());
        // One entry per submitted text, in submit order.
        return texts;
    }

    @Test
    void loggingOutDropsTheClientsQuestState() {
        QuestScreen.open("atlas", "maps");
        // The atlas is open and screen inspection is on: client state that logging out must drop.
        run("/eq screen inspect");
        assertTrue(ScreenTools.inspecting());
        game.mc.setScreen(null);
        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        // The client's book has no quests left.
        assertEquals(List.of(), List.copyOf(ClientQuests.book().quests().keySet()));
        assertFalse(ScreenTools.inspecting());
        // Back in the world, the book opens on the main book again, not the one last read.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        ticks(1);
        QuestScreen.open();
        // Opening with no book named goes to main, not to atlas, which was the last one read.
        assertEquals("main", QuestScreen.book());
        game.mc.setScreen(null);
    }
}

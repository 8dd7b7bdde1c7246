/*
 * Drives the Fabric client's callbacks by hand and checks what the mod does with them. It covers
 * key bindings read on a client tick, keys pressed over screens, recipes arriving through the
 * recipe-sync event, a frame drawn with the scene wand held, the item tint and special-model
 * renderers found by type, the screen block's block-entity renderer, and the client dropping its
 * quests on disconnect. The helpers show and press copy how the game opens a screen and routes a
 * key, and collector records what a renderer submits so tests can compare colours and texts.
 * Several tests close the screen or empty the hand at the end, since they all share one running
 * game.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.SceneGrab;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.SpinRenderer;
import dev.pellatec.embersquesting.fabric.FabricBlocks;
import dev.pellatec.embersquesting.item.QuestBookItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.recipe.v1.sync.ClientRecipeSynchronizedEvent;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.fabricmc.fabric.api.client.screen.v1.ScreenKeyboardEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.fabricmc.fabric.api.recipe.v1.sync.SynchronizedRecipes;
import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.color.item.ItemTintSources;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.client.renderer.special.SpecialModelRenderers;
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
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The Fabric client's own wiring of the client jobs: its tick, screen, recipe, render and disconnect callbacks and its registries. */
class FabricClientHooksTest extends GameTest {
    /**
     * Folder of the test chapter; the chapter file and both of its quests sit under it.
     */
    private static final String HOOKS = "config/embersquesting/chapters/hooks/";

    @BeforeAll
    static void up() throws Exception {
        // Writes the client settings, a book named atlas with a body colour, a tint and a star
        // emblem, and a chapter with two quests: gems, whose task wants five emeralds, and craft,
        // whose description shows the minecraft:stick recipe.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/books/atlas/book.json", "{\"title\": \"Atlas\", "
                        + "\"item\": {\"color\": \"#3366cc\", \"tint\": \"#ffcc00\", \"emblem\": {\"shape\": \"star\"}}}",
                HOOKS + "chapter.json", "{\"title\": \"Hooks\"}",
                HOOKS + "gems.json", "{\"title\": \"Gems\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:emerald\", \"count\": 5}]}",
                HOOKS + "craft.json", "{\"title\": \"Craft\", \"x\": 2, \"description\": [{\"type\": \"recipe\", \"recipe\": \"minecraft:stick\"}]}");
    }

    /** The screen opened as the game does, with Fabric API's after-init callback. */
    static void show(Screen screen) {
        game.mc.setScreen(screen);
        // Setting the screen alone does not fire Fabric's after-init event, so it is invoked here
        // to let anything that hooks screens on that event attach to this one.
        ScreenEvents.AFTER_INIT.invoker().afterInit(game.mc, screen, screen.width, screen.height);
    }

    /** A key over the open screen: Fabric API asks the screen's allow-key-press listeners first. */
    static boolean press(int key, int modifiers) {
        Screen screen = game.mc.gui.screen();
        KeyEvent event = new KeyEvent(key, 0, modifiers);
        // A press counts as handled when a listener vetoes it, that is allowKeyPress returns
        // false, or when the screen's own keyPressed takes it; keyPressed only runs if no listener
        // vetoed.
        return !ScreenKeyboardEvents.allowKeyPress(screen).invoker().allowKeyPress(screen, event) || screen.keyPressed(event);
    }

    static String panelTitle() {
        // Finds the quest panel's title label by its id in the open modular screen and returns its
        // text; it throws if the open screen is not a ModularUIScreen or has no such label.
        return ((ModularUIScreen) game.mc.gui.screen()).modularUI.ui.rootElement.selectId("eq_panel_title").map(Label.class::cast)
                .findFirst().orElseThrow().getText().getString();
    }

    @Test
    void tickAndScreenKeysOpenTheBookToggleTheTrackerAndDebugAndOpenTheHoveredItemsQuest() {
        // With no screen open, holding the open key for one tick is what brings up the quest
        // screen.
        game.mc.setScreen(null);
        EqKeys.OPEN.setDown(true);
        ticks(1);
        EqKeys.OPEN.setDown(false);
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        // The tracker flag is read first so the check holds whichever way it started.
        boolean tracker = ClientSettings.get().tracker().enabled();
        EqKeys.TRACKER.setDown(true);
        ticks(1);
        EqKeys.TRACKER.setDown(false);
        assertEquals(!tracker, ClientSettings.get().tracker().enabled());

        // Debug is bound to F8 here, so the press below hits the debug binding over the quest
        // screen; show fires the after-init event again for that already open screen.
        EqKeys.DEBUG.setKey(InputConstants.getKey("key.keyboard.f8"));
        boolean debug = ClientSettings.get().debug().enabled();
        show(game.mc.gui.screen());
        assertTrue(press(GLFW.GLFW_KEY_F8, 0));
        assertEquals(!debug, ClientSettings.get().debug().enabled());

        // A bare menu with a single slot over the first inventory slot, placed at 8, 84 in the
        // container's coordinates.
        AbstractContainerMenu menu = new AbstractContainerMenu() {};
        menu.slots.add(new Slot(game.mc.player.getInventory(), 0, 8, 84));
        // The slot reads the client player's inventory while the emerald goes into the server
        // player's, so a tick passes before the screen is built.
        game.player.getInventory().setItem(0, new ItemStack(Items.EMERALD));
        ticks(1);
        CreativeModeInventoryScreen inventory = new CreativeModeInventoryScreen(menu);
        show(inventory);
        // The same F8 that toggled debug over the quest screen goes unhandled over the inventory.
        assertFalse(press(GLFW.GLFW_KEY_F8, 0));
        // Extracting the render state with the mouse at this point leaves the emerald slot
        // hovered. The 176 by 166 container is centred in the screen, and adding 12 and 88 lands 4
        // pixels inside the 16-pixel slot at 8, 84.
        inventory.extractRenderState(new GuiGraphicsExtractor(inventory.width, inventory.height),
                (inventory.width - 176) / 2 + 12, (inventory.height - 166) / 2 + 88, 0);
        // K with Alt held is refused, while plain K opens the quest for the hovered emerald, gems,
        // whose title the panel then shows.
        assertFalse(press(GLFW.GLFW_KEY_K, GLFW.GLFW_MOD_ALT));
        assertTrue(press(GLFW.GLFW_KEY_K, 0));
        assertEquals("Gems", panelTitle());
        // Emptying the slot and closing the screen mean later tests start without the emerald or
        // the inventory screen.
        game.player.getInventory().setItem(0, ItemStack.EMPTY);
        game.mc.setScreen(null);
    }

    @Test
    void synchronizedRecipesFillTheQuestsRecipeContent() {
        // A single brick ingredient, used twice in the recipe below.
        Ingredient bricks = new Ingredient(List.of(Items.BRICKS.builtInRegistryHolder()));
        // A shaped recipe stored under the key minecraft:stick, the recipe the craft quest's
        // description names. Its display list is empty and its placement info lists the two
        // bricks.
        ClientRecipeSynchronizedEvent.EVENT.invoker().onRecipesSynchronized(game.mc, new SynchronizedRecipes(List.of(new RecipeHolder<>(
                ResourceKey.create(Registries.RECIPE, Identifier.parse("minecraft:stick")), new ShapedRecipe(1, List.of(Optional.of(bricks), Optional.of(bricks))) {
                    @Override public RecipeType<CraftingRecipe> getType() { return RecipeType.CRAFTING; }
                    @Override public List<RecipeDisplay> display() { return List.of(); }
                    @Override public PlacementInfo placementInfo() { return new PlacementInfo(List.of(bricks, bricks)); }
                }))));
        // Selecting the quest opens it in a modular screen, and its recipe grid shows one slot for
        // each of the two bricks from the synchronized recipe.
        QuestScreen.select("hooks/craft");
        assertEquals(2, ((ModularUIScreen) game.mc.gui.screen()).modularUI.ui.rootElement.select(".eq_recipe_grid").findFirst().orElseThrow()
                .select(".eq_recipe_slot").count());
        game.mc.setScreen(null);
    }

    @Test
    void levelRenderDrawsTheWandsCorners() {
        // The wand is looked up by its id in the item registry.
        ItemStack wand = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse("embersquesting:scene_wand")));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, wand);
        ticks(1);
        // Using the wand on the top face of the block at 3, 64, 30 sets a corner there, and four
        // ticks pass before the drawn list is cleared.
        BlockPos corner = new BlockPos(3, 64, 30);
        wand.getItem().useOn(new UseOnContext(game.mc.level, game.mc.player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(corner), Direction.UP, corner, false)));
        ticks(4);
        // What the next frame draws once the level is.
        RenderUtils.drawn.clear();
        ticks(1);
        // With a corner set and the wand held, the only thing drawn in that tick is the
        // debug_quads batch.
        assertEquals(List.of("debug_quads"), RenderUtils.drawn);
        // Emptying the hand and clearing SceneGrab keep the corner out of other tests.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        SceneGrab.clear();
    }

    @Test
    void itemModelsScreenBlocksAndSpinningIconsFindTheModsRenderers() {
        // The quest book item is fetched by its id, and book.stack gives a stack tied to the atlas
        // book.
        QuestBookItem book = (QuestBookItem) BuiltInRegistries.ITEM.getValue(QuestBookItem.ID);
        ItemStack atlas = book.stack("atlas");
        // One JSON object naming embersquesting:quest_book is parsed by both the tint-source codec
        // and the special-model codec, so the same type id finds both renderers.
        JsonObject type = new JsonObject();
        type.addProperty("type", "embersquesting:quest_book");
        ItemTintSource tint = ItemTintSources.CODEC.parse(JsonOps.INSTANCE, type).getOrThrow();
        // The atlas stack takes the book's #3366cc colour with full alpha, 0xFF3366CC, while a
        // bare quest book stack gets 0xFF8B5A2B.
        assertEquals(List.of(0xFF3366CC, 0xFF8B5A2B), List.of(tint.calculate(atlas, game.mc.level, null),
                tint.calculate(new ItemStack(book), game.mc.level, null)));
        @SuppressWarnings("unchecked")
        SpecialModelRenderer<Object> model = (SpecialModelRenderer<Object>) SpecialModelRenderers.CODEC.parse(JsonOps.INSTANCE, type)
                .getOrThrow().bake(new SpecialModelRenderer.BakingContext() {});
        List<Integer> colors = new ArrayList<>();
        // Submitting the atlas through the baked model records each packed vertex colour; all
        // eight come out as the book's tint #ffcc00 with full alpha, 0xFFFFCC00.
        model.submit(model.extractArgument(atlas), new PoseStack(), collector(colors, new ArrayList<>()), 0xF000F0, 0, false, 0);
        assertEquals(8, colors.size());
        assertTrue(colors.stream().allMatch(c -> c == 0xFFFFCC00), colors.toString());

        // A quest screen on the wall draws through the renderer registered for its block entity.
        BlockPos pos = new BlockPos(1, 1, 1);
        // The block is set in the server's overworld, and one tick passes before the client level
        // is read at the same position.
        game.server.overworld().setBlockAndUpdate(pos, FabricBlocks.SCREEN.defaultBlockState());
        ticks(1);
        BlockEntityRenderDispatcher renderers = game.mc.getBlockEntityRenderDispatcher();
        List<String> texts = new ArrayList<>();
        // The render state is extracted from the client's block entity and then submitted; the
        // unlinked screen writes its message as two separate texts.
        renderers.submit(renderers.tryExtractRenderState(game.mc.level.getBlockEntity(pos), 0, null, false), new PoseStack(),
                collector(new ArrayList<>(), texts), new CameraRenderState());
        assertEquals(List.of("Not", "linked"), texts);

        // The spinning-icon renderer is registered under its state class among the game renderer's
        // picture-in-picture renderers.
        assertInstanceOf(SpinRenderer.class, game.mc.gameRenderer.pictureInPictureRenderers.get(SpinRenderer.State.class));
    }

    /** A collector keeping the colours of the geometry and the texts submitted to it. */
    static SubmitNodeCollector collector(List<Integer> colors, List<String> texts) {
        // Custom geometry is rendered on the spot into a consumer that keeps only colours set as
        // one ARGB int; every other vertex attribute is dropped.
        return new SubmitNodeCollector() {
            @Override public void submitCustomGeometry(PoseStack pose, RenderType type, CustomGeometryRenderer renderer) {
                renderer.render(pose.last(), new VertexConsumer() {
                    @Override public VertexConsumer addVertex(float x, float y, float z) { return this; }
                    @Override public VertexConsumer setColor(int red, int green, int blue, int alpha) { return this; }
                    // Only this packed form is recorded, so colours given as separate channels do
                    // not reach the list.
                    @Override public VertexConsumer setColor(int argb) { colors.add(argb); return this; }
                    @Override public VertexConsumer setUv(float u, float v) { return this; }
                    @Override public VertexConsumer setUv1(int u, int v) { return this; }
                    @Override public VertexConsumer setUv2(int u, int v) { return this; }
                    @Override public VertexConsumer setNormal(float x, float y, float z) { return this; }
                    @Override public VertexConsumer setLineWidth(float width) { return this; }
                });
            }
            @Override public void submitText(PoseStack pose, float x, float y, FormattedCharSequence text, boolean dropShadow,
                    Font.DisplayMode mode, int light, int color, int background, int outline) {
                StringBuilder line = new StringBuilder();
                // Each code point is appended to one string. appendCodePoint returns the builder,
                // so the sink always returns true and the whole sequence is visited.
                text.accept((index, style, codePoint) -> line.appendCodePoint(codePoint) != null);
                // Each submitText call adds one entry, which is why the screen's two lines appear
                // as two strings.
                texts.add(line.toString());
            }
        };
    }

    @Test
    void disconnectingDropsTheClientsQuestsUntilTheNextJoin() {
        // Fires the disconnect callback directly with the test connection; the client book is
        // empty right after it.
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(game.connection, game.mc);
        assertTrue(ClientQuests.book().quests().isEmpty());
        // The join callback gets a sender that forwards each payload to the player through
        // ServerPlayNetworking. The tick after it delivers those payloads, so the client book
        // fills again.
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(game.player.connection, payload -> ServerPlayNetworking.send(game.player, payload),
                game.server);
        ticks(1);
        assertFalse(ClientQuests.book().quests().isEmpty());
    }
}

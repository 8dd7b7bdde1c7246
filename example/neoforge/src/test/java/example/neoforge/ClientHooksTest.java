package example.neoforge;

import static example.neoforge.Ui.find;
import static example.neoforge.Ui.texts;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.nio.file.Files;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The client's hooks into the game: its keys, the screen key events, and what the loader's client events hand it. */
class ClientHooksTest extends GameTest {
    private static final String HOOKS = "config/embersquesting/chapters/hooks/";

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/books/atlas/book.json", "{\"title\": \"Atlas\", \"key\": \"key.keyboard.j\"}",
                "config/embersquesting/books/atlas/chapters/maps/chapter.json", "{\"title\": \"Maps\"}",
                HOOKS + "chapter.json", "{\"title\": \"Hooks\"}",
                HOOKS + "gems.json", "{\"title\": \"Gems\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:emerald\", \"count\": 5}]}",
                HOOKS + "errand.json", "{\"title\": \"Errand\", \"x\": 2, \"accept\": true, \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    /** A press and release of a bound key, as the game's input gives it, with a client tick between. */
    static void tap(KeyMapping key) {
        key.setDown(true);
        ticks(1);
        key.setDown(false);
    }

    /** A key pressed over the open screen, as the game's keyboard handler sends it: the loader's event first, then the screen. */
    static boolean press(int key, int modifiers) {
        Screen screen = game.mc.gui.screen();
        KeyEvent event = new KeyEvent(key, 0, modifiers);
        return NeoForge.EVENT_BUS.post(new ScreenEvent.KeyPressed.Pre(screen, event)).isCanceled() || screen.keyPressed(event);
    }

    @Test
    void keysOpenTheBookAndABookByItsOwnKeyAndToggleTheTracker() {
        game.mc.setScreen(null);
        tap(EqKeys.OPEN);
        assertEquals("main", QuestScreen.book());
        // Inside the book the same key closes it.
        press(GLFW.GLFW_KEY_K, 0);
        assertNull(game.mc.gui.screen());
        KeyMapping atlas = Stream.of(game.mc.options.keyMappings).filter(k -> k.getName().equals("key.embersquesting.book.atlas"))
                .findFirst().orElseThrow();
        assertEquals("key.keyboard.j", atlas.saveString());
        tap(atlas);
        assertEquals(List.of("Maps"), texts(find("#eq_title")));
        assertEquals("atlas", QuestScreen.book());
        press(GLFW.GLFW_KEY_J, 0);
        assertNull(game.mc.gui.screen());

        boolean shown = ClientSettings.get().tracker().enabled();
        EqKeys.TRACKER.setKey(InputConstants.getKey("key.keyboard.t"));
        tap(EqKeys.TRACKER);
        assertEquals(!shown, ClientSettings.get().tracker().enabled());
        assertEquals(shown ? "Quest tracker off" : "Quest tracker on", game.mc.gui.hud.overlayMessage.getString());
    }

    @Test
    void bookKeysOpenTheInboxAndTodoPinTheQuestAndToggleTheEditor() throws Exception {
        game.mc.setScreen(null);
        run("/eq accept hooks/errand");
        QuestScreen.open("main", "hooks");
        press(GLFW.GLFW_KEY_I, 0);
        assertTrue(texts(find(".eq_inbox")).contains("Nothing to claim"));
        game.mc.setScreen(null);
        QuestScreen.open("main", "hooks");
        press(GLFW.GLFW_KEY_N, 0);
        assertTrue(texts(find(".eq_todo_dialog")).contains("Errand"));
        game.mc.setScreen(null);
        QuestScreen.open("main", "hooks");
        QuestScreen.select("hooks/gems");
        press(GLFW.GLFW_KEY_P, 0);
        try (var files = Files.list(folder.resolve("config/embersquesting/pins"))) {
            assertEquals("[\"hooks/gems\"]", Files.readString(files.toList().getFirst()));
        }
        EqKeys.EDIT.setKey(InputConstants.getKey("key.keyboard.e"));
        press(GLFW.GLFW_KEY_E, 0);
        ticks(1);
        assertTrue(ClientEditor.active());
        press(GLFW.GLFW_KEY_E, 0);
        ticks(1);
        assertFalse(ClientEditor.active());
        game.mc.setScreen(null);
    }

    @Test
    void screenKeyEventsToggleDebugOnOurScreensAndOpenTheHoveredItemsQuest() {
        EqKeys.DEBUG.setKey(InputConstants.getKey("key.keyboard.f8"));
        boolean debug = ClientSettings.get().debug().enabled();
        // Over an inventory the debug key is left to the game; on the quest screen it toggles the overlay.
        AbstractContainerMenu menu = new AbstractContainerMenu() {};
        menu.slots.add(new Slot(game.mc.player.getInventory(), 0, 8, 84));
        CreativeModeInventoryScreen inventory = new CreativeModeInventoryScreen(menu);
        game.mc.setScreen(inventory);
        assertFalse(press(GLFW.GLFW_KEY_F8, 0));
        assertEquals(debug, ClientSettings.get().debug().enabled());
        QuestScreen.open();
        assertTrue(press(GLFW.GLFW_KEY_F8, 0));
        assertEquals(!debug, ClientSettings.get().debug().enabled());

        // The open key over an emerald in the inventory opens the quest it is used in; not with Ctrl held, nor off the slot.
        game.mc.player.getInventory().setItem(0, new ItemStack(Items.EMERALD));
        game.mc.setScreen(inventory);
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(inventory.width, inventory.height);
        inventory.extractRenderState(graphics, 0, 0, 0);
        assertFalse(press(GLFW.GLFW_KEY_K, 0));
        int x = (inventory.width - 176) / 2 + 8 + 4, y = (inventory.height - 166) / 2 + 84 + 4;
        inventory.extractRenderState(graphics, x, y, 0);
        assertFalse(press(GLFW.GLFW_KEY_K, GLFW.GLFW_MOD_CONTROL));
        assertInstanceOf(CreativeModeInventoryScreen.class, game.mc.gui.screen());
        assertTrue(press(GLFW.GLFW_KEY_K, 0));
        assertEquals(List.of("Gems"), texts(find("#eq_panel_title")));
        game.mc.player.getInventory().setItem(0, ItemStack.EMPTY);
        game.mc.setScreen(null);
    }
}

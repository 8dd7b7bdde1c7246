/*
 * Exercises the client tools over one game set up in up: pickers opened by using a quest port, an
 * inventory entry button, item tooltips that name quests, fireworks on finishing a chapter, the
 * debug overlay and the theme dock saving to a file. Picker tests work as the mouse would. row
 * finds a row by the text of its shown labels, and press dispatches a left mouseDown to that row.
 * labels lists the text of every displayed Label under an element in stream order, which is how
 * both rows and whole screens are compared.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;

import dev.pellatec.embersquesting.block.QuestLink;
import dev.pellatec.embersquesting.block.QuestLinkEntity;
import dev.pellatec.embersquesting.block.QuestPortEntity;
import dev.pellatec.embersquesting.client.EqKeys;
import dev.pellatec.embersquesting.client.inventory.EntryWidget;
import dev.pellatec.embersquesting.client.ui.DebugHud;
import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.client.gui.screens.inventory.CreativeModeInventoryScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ScreenEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.ItemTooltipEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The client's tools around the quest screen: quest block pickers, inventory buttons and tooltips, fireworks, the debug overlay, the theme dock. */
class ClientToolsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Gems has a checkmark and a five-emerald task and rewards 500 energy. Lucky takes only
        // shards that pass the name(lucky) filter. The party chapter's celebration count is 2, the
        // two bursts checked below.
        start(EXAMPLE, "config/embersquesting/client.json", "{\"details\": \"side\"}",
                "config/embersquesting/book.json", "{\"title\": \"Starter Book\", \"inventory\": {\"mode\": \"icon\"}}",
                "config/embersquesting/pack/assets/eqpack/lss/themes/mine.json", "{\"name\": \"Mine\", \"base\": \"ember\", \"palette\": {\"accent\": \"#ff0000\"}}",
                "config/embersquesting/chapters/tools/chapter.json", "{\"title\": \"Tools\"}",
                "config/embersquesting/chapters/tools/gems.json", """
                {"title": "Gems", "tasks": [{"type": "checkmark"}, {"type": "item", "item": "minecraft:emerald", "count": 5}],
                 "rewards": [{"type": "energy", "amount": 500}]}""",
                "config/embersquesting/chapters/tools/lucky.json", """
                {"title": "Lucky", "tasks": [{"type": "item", "item": "minecraft:amethyst_shard", "filter": "name(lucky)"}]}""",
                "config/embersquesting/chapters/party/chapter.json", "{\"title\": \"Party\", \"celebration\": {\"count\": 2}}",
                "config/embersquesting/chapters/party/cheer.json", "{\"title\": \"Cheer\", \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    @Test
    void pickersLinkAnInputPortAndChooseWhatAnOutputGives() {
        BlockPos pos = new BlockPos(2, 0, 0);
        // The player places the port; the server sends it to the client with the tick.
        BlockState state = port(pos).getBlockState();
        // A tick brings the placed port to the client before it is used there.
        ticks(1);
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false);
        // Using the input port opens the link picker; the player picks the quest, then its item task.
        game.mc.level.getBlockState(pos).useWithoutItem(game.mc.level, game.mc.player, hit);
        // The picker is a modular UI screen whose root element is searched for rows.
        UIElement picker = ((ModularUIScreen) game.mc.gui.screen()).modularUI.ui.rootElement;
        press(row(picker, "Gems"));
        // The second row picked is the Gems emerald task, whose label holds the item's key as
        // shown.
        press(row(picker, "Have 5 item.minecraft.emerald"));
        ticks(1);
        // The link names the quest and task index 1, the emerald task that follows the checkmark
        // at 0.
        assertEquals(new QuestLink("tools/gems", 1), ((QuestLinkEntity) game.server.overworld().getBlockEntity(pos)).link());
        // Sneak-using turns it into an output; the quest's claimed energy waits in the bank for it.
        game.player.setShiftKeyDown(true);
        state.useWithoutItem(game.server.overworld(), game.player, hit);
        game.player.setShiftKeyDown(false);
        // The state is read again because the block changed when it became an output.
        BlockState output = game.server.overworld().getBlockState(pos);
        run("/eq complete tools/gems");
        run("/eq claim tools/gems");
        output.useWithoutItem(game.server.overworld(), game.player, hit);
        ticks(1);
        UIElement outputs = ((ModularUIScreen) game.mc.gui.screen()).modularUI.ui.rootElement;
        // The leading empty string is a displayed label with no text. The 500 FE row is the energy
        // waiting in the bank.
        assertEquals(List.of("", "Port output", "Close", "Everything", "Current", "Energy", "500 FE", "Pick what this port puts out", "Close"),
                labels(outputs));
        press(row(outputs, "500 FE"));
        ticks(1);
        // Picking the energy row stores energy as the port's choice.
        assertEquals("energy", ((QuestPortEntity) game.server.overworld().getBlockEntity(pos)).choice());
    }

    private static UIElement row(UIElement root, String text) {
        // Takes the first inbox row where any label contains the text, so a fragment of a label is
        // enough to match. orElseThrow fails the test when no row matches.
        return root.select(".eq_inbox_row").filter(row -> labels(row).stream().anyMatch(l -> l.contains(text))).findFirst().orElseThrow();
    }

    /** A left press on the element, as the mouse gives it. */
    private static void press(UIElement element) {
        // The event goes straight to the element with button 0, so no mouse position or hit test
        // is involved.
        UIEvent event = UIEvent.create("mouseDown");
        event.button = 0;
        event.target = element;
        element.dispatch(event);
    }

    @Test
    void inventoryButtonOpensTheBookAndTooltipsNameTheQuest() {
        CreativeModeInventoryScreen inventory = new CreativeModeInventoryScreen(new AbstractContainerMenu() {});
        inventory.inventoryOpen = true;
        game.mc.gui.setScreen(inventory);
        // Posting the init Post event for the shown inventory lets the hook add its buttons to the
        // screen's children.
        NeoForge.EVENT_BUS.post(new ScreenEvent.Init.Post(inventory));
        // Only the entry buttons are kept from the children, and there is one, for the main book.
        List<EntryWidget> buttons = inventory.children().stream().filter(EntryWidget.class::isInstance).map(EntryWidget.class::cast).toList();
        assertEquals(List.of("main"), buttons.stream().map(EntryWidget::book).toList());
        List<Component> lines = new ArrayList<>(List.of(Component.literal("Emerald")));
        NeoForge.EVENT_BUS.post(new ItemTooltipEvent(new ItemStack(Items.EMERALD), game.mc.player, lines));
        // The tooltip hook adds the quest line after the lines already there.
        assertEquals(List.of("Emerald", "Used in quest Gems (K to open)"), lines.stream().map(Component::getString).toList());
        // A left click at (10, 10) on the first button opens the book.
        buttons.getFirst().onClick(new MouseButtonEvent(10, 10, new MouseButtonInfo(0, 0)), false);
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        game.mc.gui.setScreen(null);
    }

    @Test
    void tooltipsJudgeEachStackOfAnItemByItsOwnData() {
        // Only a shard named lucky feeds Lucky; the plain one is asked first, so it must not decide for the named one.
        ItemStack named = new ItemStack(Items.AMETHYST_SHARD);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky Shard"));
        List<List<String>> tooltips = Stream.of(new ItemStack(Items.AMETHYST_SHARD), named).map(stack -> {
            List<Component> lines = new ArrayList<>();
            NeoForge.EVENT_BUS.post(new ItemTooltipEvent(stack, game.mc.player, lines));
            return lines.stream().map(Component::getString).toList();
        }).toList();
        // The plain shard gets no line, and only the named one gets Lucky's.
        assertEquals(List.of(List.of(), List.of("Used in quest Lucky (K to open)")), tooltips);
    }

    @Test
    void finishingAChapterCelebratesWithFireworks() {
        // The sounds already played are counted so the first new one can be read by index.
        int sounds = game.mc.getSoundManager().played.size();
        run("/eq complete party/cheer");
        assertEquals("minecraft:entity.firework_rocket.launch", game.mc.getSoundManager().played.get(sounds).getLocation().toString());
        // Two bursts, eight ticks apart.
        assertEquals(List.of(FireworkExplosion.Shape.SMALL_BALL, FireworkExplosion.Shape.SMALL_BALL),
                game.mc.level.fireworks.stream().map(FireworkExplosion::shape).toList());
    }

    @Test
    void debugKeyShowsTheOverlayOnQuestScreens() {
        QuestScreen.open();
        EqKeys.DEBUG.setDown(true);
        // One tick with the debug key held, then it is released.
        ticks(1);
        EqKeys.DEBUG.setDown(false);
        // The tick reads the key, and its frame draws the overlay over the screen.
        List<String> shown = DebugHud.lines();
        // A few lines are checked in full, and shown is passed as the message so a failure prints
        // every line.
        assertTrue(shown.containsAll(List.of("screen: Screen QuestScreen", "quests: Book main: 3 chapters, 4 quests", "data: Editor off")), shown.toString());
        // Each line starts with its section name before the colon. distinct keeps the first-seen
        // order, so this checks which sections appear and in what order.
        assertEquals(List.of("performance", "memory", "screen", "quests", "map", "data"),
                shown.stream().map(line -> line.substring(0, line.indexOf(':'))).distinct().toList());
        game.mc.gui.setScreen(null);
    }

    @Test
    void themeDockWritesTheEditedTokenToTheThemeFile() throws Exception {
        // Opens the theme dock on the mine theme written in up.
        run("/eq theme edit eqpack:mine");
        UIElement dock = QuestScreen.current().modularUI.ui.rootElement.selectId("eq_theme_dock").findFirst().orElseThrow();
        // Types a new accent colour into the accent's hex field.
        dock.selectId("eq_theme_accent").findFirst().orElseThrow().select(".eq_theme_hex").map(TextField.class::cast).findFirst()
                .orElseThrow().setText("#00ff00", true);
        // Done writes the edited theme back to its file.
        dock.selectId("eq_theme_dock_done").findFirst().orElseThrow().fire("mouseClick");
        // Whitespace runs are collapsed before comparing, so only the JSON content is checked,
        // with accent now #00ff00, and not its layout.
        assertEquals("{ \"name\": \"Mine\", \"base\": \"ember\", \"palette\": { \"accent\": \"#00ff00\" } }",
                Files.readString(folder.resolve("config/embersquesting/pack/assets/eqpack/lss/themes/mine.json")).replaceAll("\\s+", " ").strip());
        game.mc.gui.setScreen(null);
    }

    private static List<String> labels(UIElement root) {
        // Hidden labels are left out, so only what the player could see is compared.
        return root.stream().filter(e -> e instanceof Label && e.isDisplayed()).map(e -> ((Label) e).getText().getString()).toList();
    }
}

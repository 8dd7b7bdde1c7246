/*
 * Checks three /eq commands through the chat lines that run returns. /eq open and /eq book give
 * act on books by name. /eq match tests the held item against every task that takes items. The
 * shop chapter gives /eq match enough tasks to cut its listing short, and a mix of item, use and
 * while-held tasks.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.item.QuestBookItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq open, /eq book give and /eq match. */
class BookCommandsTest extends GameTest {
    static final String DIR = "config/embersquesting/chapters/shop/";

    @BeforeAll
    static void up() throws Exception {
        // An item task template; %s takes the item's path under the minecraft namespace.
        String item = "{\"type\": \"item\", \"item\": \"minecraft:%s\", \"mode\": \"consume\"}";
        start(EXAMPLE, DIR + "chapter.json", "{\"title\": \"Shop\"}",
                DIR + "gem.json", "{\"title\": \"Gem\", \"tasks\": [" + item.formatted("iron_ingot") + ", " + item.formatted("emerald") + "]}",
                DIR + "heap.json", "{\"title\": \"Heap\", \"tasks\": [" + String.join(", ", Collections.nCopies(22, item.formatted("stone"))) + "]}",
                DIR + "use.json", "{\"title\": \"Use\", \"tasks\": [{\"type\": \"use_on_block\", \"item\": \"minecraft:bone_meal\"}, "
                        + "{\"type\": \"use_on_entity\", \"item\": \"minecraft:lead\"}, {\"type\": \"item\", \"item\": \"minecraft:bone_meal\", "
                        + "\"while\": [{\"type\": \"holding\", \"item\": \"minecraft:stick\"}]}]}");
    }

    @Test
    void openSendsTheBookAndTheClientOpensTheQuestScreen() {
        assertNull(game.mc.gui.screen());
        // With no target the command prints nothing, and the client opens the quest screen.
        assertEquals(List.of(), run("/eq open main"));
        assertInstanceOf(QuestScreen.class, game.mc.gui.screen());
        // Clears the screen so the next check starts from no screen.
        game.mc.gui.setScreen(null);
        // An unknown book name gives one error line and opens nothing.
        assertEquals(List.of("Unknown book: nope"), run("/eq open nope @a"));
        assertNull(game.mc.gui.screen());
    }

    @Test
    void bookGiveHandsOverTheBooksItem() {
        assertEquals(List.of("Gave the main quest book to Player", "Inventory: 1 embersquesting:quest_book"), run("/eq book give main"));
        // orElseThrow fails the test if no quest book reached the inventory.
        ItemStack book = game.player.getInventory().getNonEquipmentItems().stream()
                .filter(s -> s.getItem() instanceof QuestBookItem).findFirst().orElseThrow();
        assertEquals("main", ((QuestBookItem) book.getItem()).book(book));
        assertEquals(List.of("Unknown book: nope"), run("/eq book give nope Player"));
    }

    @Test
    void matchTellsWhichItemTasksTakeTheHeldItemAndWhy() {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_INGOT));
        // The game's own item names are not among the translations here, so the held item shows its key.
        assertEquals(List.of("shop/gem task 1: yes", "shop/gem task 2: no, wants minecraft:emerald, got minecraft:iron_ingot",
                "1 of 2 tasks accept item.minecraft.iron_ingot"), said(run("/eq match shop/gem")));
        assertEquals(List.of("No task takes items"), run("/eq match basics/first_steps"));
        List<String> all = new ArrayList<>(List.of("shop/gem task 1: yes", "shop/gem task 2: no, wants minecraft:emerald, got minecraft:iron_ingot"));
        // The full listing covers 27 item tasks: 2 in gem, 22 in heap and 3 in use. It shows the 2
        // gem lines and 18 heap lines, 20 in all, so the rest, 4 heap and 3 use tasks, become "and
        // 7 more".
        for (int i = 1; i <= 18; i++) all.add("shop/heap task " + i + ": no, wants minecraft:stone, got minecraft:iron_ingot");
        all.addAll(List.of("1 of 27 tasks accept item.minecraft.iron_ingot", "and 7 more"));
        assertEquals(all, said(run("/eq match")));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        // With an empty hand, match prints one prompt and no task lines.
        assertEquals(List.of("Hold an item to test"), said(run("/eq match")));
    }

    @Test
    void matchAlsoAsksUseTasksAndTasksHeldByAWhile() {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_MEAL));
        // Bone meal matches the use_on_block task and also the item task under a while that asks
        // for a stick, though no stick is held. The two yes lines come before the no line.
        assertEquals(List.of("shop/use task 1: yes", "shop/use task 3: yes", "shop/use task 2: no, wants minecraft:lead, got minecraft:bone_meal",
                "2 of 3 tasks accept item.minecraft.bone_meal"), said(run("/eq match shop/use")));
        // Empties the hand so other tests do not start holding bone meal.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}

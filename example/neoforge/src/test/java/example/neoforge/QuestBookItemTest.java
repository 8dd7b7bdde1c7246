package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.item.QuestBookItem;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest book item: its name, lore and glint from the book's item settings, and its use opening the book. */
class QuestBookItemTest extends GameTest {
    static QuestBookItem item;

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/books/journal/book.json",
                "{\"title\": \"Journal\", \"item\": {\"name\": \"<b>Field Journal</b>\", \"lore\": [\"Kept by rangers\"], \"glint\": true}}",
                "config/embersquesting/books/diary/book.json", "{\"title\": \"Diary\"}");
        item = (QuestBookItem) BuiltInRegistries.ITEM.getValue(QuestBookItem.ID);
    }

    /** The tooltip lines the item adds, as the client asks for them. */
    static List<String> lore(ItemStack stack) {
        List<String> lines = new ArrayList<>();
        stack.getItem().appendHoverText(stack, Item.TooltipContext.EMPTY, TooltipDisplay.DEFAULT,
                line -> lines.add(line.getString()), TooltipFlag.NORMAL);
        return lines;
    }

    @Test
    void bookItemShowsItsBooksNameLoreAndGlint() {
        ItemStack journal = item.stack("journal"), diary = item.stack("diary"), main = new ItemStack(item);
        assertEquals("Field Journal", journal.getHoverName().getString());
        assertEquals(List.of("Kept by rangers"), lore(journal));
        assertTrue(journal.hasFoil());
        // Without item settings: the book's title, or the item's own name for the main book.
        assertEquals("Diary", diary.getHoverName().getString());
        assertEquals("Quest Book", main.getHoverName().getString());
        assertEquals(List.of(), lore(main));
        assertFalse(diary.hasFoil() || main.hasFoil());
    }

    /** The player uses the book in hand; the server's side runs on the next tick, so ticks() returns what it printed. */
    static List<String> use(ItemStack book) {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, book);
        game.mc.schedule(() -> item.use(game.player.level(), game.player, InteractionHand.MAIN_HAND));
        return ticks(1);
    }

    @Test
    void usingTheBookOpensItOnTheClient() {
        assertEquals(List.of("Unknown quest book: gone"), use(item.stack("gone")));
        assertNull(QuestScreen.current());
        use(item.stack("journal"));
        assertNotNull(QuestScreen.current());
        assertEquals("journal", QuestScreen.book());
    }
}

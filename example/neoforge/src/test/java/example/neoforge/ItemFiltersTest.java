/*
 * Loads quests whose item tasks use the filter text form, then sets the player's main-hand stack
 * and reads /eq match. This shows which tasks accept the stack and which filter a rejection names,
 * and /eq validate shows what is reported for filters that do not parse. The sorter quest holds
 * one task per FILTERS entry, kinds covers block, food, potion and named-expression filters, and
 * badfilters holds only broken ones. The tests share one game and its held item, so each sets the
 * hand before matching.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The item filter text form, as item tasks judge the held item through /eq match and as a broken filter is reported. */
class ItemFiltersTest extends GameTest {
    /** One item task per filter, numbered from 1 in /eq match. */
    static final List<String> FILTERS = List.of(
            "all(tag(#eq:fruit) not(item(minecraft:golden_apple)))",
            "or(mod(embersquesting), name(lucky))",
            "stack_size(>=16)",
            "durability(>=10%)",
            "enchantment(minecraft:sharpness <3)",
            "enchantment(minecraft:sharpness)",
            "nbt({\\\"minecraft:damage\\\":200})",
            "component(strict:{\\\"minecraft:damage\\\":200})",
            "only_one(item_tag(eq:fruit) stack_size(>1))",
            "max_stack_size(1) rarity(common)",
            "ftbfiltersystem:rarity(RARE)");

    @BeforeAll
    static void up() throws Exception {
        // Each filter is embedded in a JSON string, and the entries already carry escaped quotes,
        // so the nbt filter reaches the quest file with backslash-quotes and reads back with plain
        // quotes.
        String tasks = String.join(",", FILTERS.stream().map(f -> "{\"type\": \"item\", \"filter\": \"" + f + "\"}").toList());
        // A mod's potion.
        Registry.register(BuiltInRegistries.POTION, Identifier.parse("eq:calm"), new Potion("calm"));
        // The fruit tag takes the apple directly and the golden apple through the nested eq:golden
        // tag, which is why filter 1 has to exclude the golden apple by item.
        start(EXAMPLE,
                "config/embersquesting/chapters/filters/kinds.json", "{\"title\": \"Kinds\", \"tasks\": ["
                        + "{\"type\": \"item\", \"filter\": \"block()\"}, {\"type\": \"item\", \"filter\": \"food_value(>=4)\"}, "
                        + "{\"type\": \"item\", \"filter\": \"potion(eq:calm)\"}, "
                        + "{\"type\": \"item\", \"filter\": \"expression(or(item(minecraft:stick) item(minecraft:apple))/Snacks)\"}]}",
                "config/embersquesting/chapters/filters/chapter.json", "{\"title\": \"Filters\"}",
                "config/embersquesting/chapters/filters/sorter.json", "{\"title\": \"Sorter\", \"tasks\": [" + tasks + "]}",
                "config/embersquesting/chapters/badfilters/chapter.json", "{\"title\": \"Bad filters\"}",
                "config/embersquesting/chapters/badfilters/broken.json", """
                        {"title": "Broken", "tasks": [
                          {"type": "item", "filter": "and(item(minecraft:apple) frobnicate(x))"},
                          {"type": "item", "filter": "not(item(minecraft:apple) item(minecraft:stick))"},
                          {"type": "item", "filter": "stack_size(>8%)"},
                          {"type": "item", "filter": "durability(>8"}]}""",
                "world/datapacks/eq/data/eq/tags/item/fruit.json", "{\"values\": [\"minecraft:apple\", \"#eq:golden\"]}",
                "world/datapacks/eq/data/eq/tags/item/golden.json", "{\"values\": [\"minecraft:golden_apple\"]}");
    }

    /** The numbers of the sorter's tasks that take the stack in hand. */
    static List<Integer> accepted(ItemStack held) {
        return accepted("filters/sorter", held);
    }

    /**
     * Replaces the main-hand item, which stays there for later tests, then keeps the task numbers
     * of lines ending in yes; the regex turns "filters/sorter task 3: yes" into 3.
     */
    static List<Integer> accepted(String quest, ItemStack held) {
        game.player.setItemSlot(EquipmentSlot.MAINHAND, held);
        return run("/eq match " + quest).stream().filter(line -> line.endsWith(": yes"))
                .map(line -> Integer.parseInt(line.replaceAll("\\D+(\\d+): yes", "$1"))).toList();
    }

    @Test
    void filtersJudgeTheHeldItem() {
        // A single apple passes 1 (a fruit, not golden) and 5 (unenchanted, so below sharpness 3).
        // It also passes 9, because it is a fruit but not more than one, so only one part holds.
        assertEquals(List.of(1, 5, 9), accepted(new ItemStack(Items.APPLE)));
        // Twenty golden apples pass 3 (16 or more), 5 and 11 (rare); filter 9 fails because both
        // of its parts now hold.
        assertEquals(List.of(3, 5, 11), accepted(new ItemStack(Items.GOLDEN_APPLE, 20)));
        ItemStack named = new ItemStack(Items.IRON_SWORD);
        named.set(DataComponents.DAMAGE, 200);
        named.set(DataComponents.CUSTOM_NAME, Component.literal("Lucky Blade"));
        // An iron sword has 250 durability, so damage 200 leaves 50, which is 20 percent and
        // passes 4. The custom name passes 2, the damage passes 7, and a stack size of one with
        // common rarity passes 10.
        assertEquals(List.of(2, 4, 5, 7, 10), accepted(named));
        ItemStack worn = new ItemStack(Items.IRON_SWORD);
        worn.set(DataComponents.DAMAGE, 230);
        assertEquals(List.of(5, 10), accepted(worn), "8% left, and damage 230 is not 200");
        worn.set(DataComponents.DAMAGE, 200);
        // The same damage without a name now also passes the strict component filter 8, which the
        // named blade failed.
        assertEquals(List.of(4, 5, 7, 8, 10), accepted(worn));
    }

    @Test
    void blocksFoodPotionsAndNamedExpressions() {
        // Stone is a block and matches nothing else here.
        assertEquals(List.of(1), accepted("filters/kinds", new ItemStack(Items.STONE)));
        // An apple passes food_value(>=4) and the named expression, but not block().
        assertEquals(List.of(2, 4), accepted("filters/kinds", new ItemStack(Items.APPLE)));
        // Only the potion filter takes a potion of the registered eq:calm.
        assertEquals(List.of(3), accepted("filters/kinds",
                PotionContents.createItemStack(Items.POTION, BuiltInRegistries.POTION.get(Identifier.parse("eq:calm")).orElseThrow())));
        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.PAPER));
        // The rejection of an expression filter quotes it with its /Snacks suffix.
        assertEquals(List.of("filters/kinds task 4: no, it fails filter expression(or(item(minecraft:stick) item(minecraft:apple))/Snacks)"),
                run("/eq match filters/kinds").stream().filter(line -> line.contains("task 4:")).toList());
    }

    @Test
    void aRejectionNamesTheFilterInItsWrittenForm() {
        game.player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_APPLE));
        // Written as all(tag(#eq:fruit) ...) in the quest, the filter is quoted back as
        // and(item_tag(eq:fruit) ...).
        assertEquals(List.of("filters/sorter task 1: no, it fails filter and(item_tag(eq:fruit) not(item(minecraft:golden_apple)))"),
                run("/eq match filters/sorter").stream().filter(line -> line.contains("task 1:")).toList());
    }

    @Test
    void brokenFiltersAreReportedAndTheirQuestSkipped() {
        String file = "config/embersquesting/chapters/badfilters/broken.json: tasks[";
        String unset = "; Item match needs an item, a tag or a filter";
        // Each broken filter adds the same second problem, since its task is left with nothing to
        // match; subList keeps these four lines and the count line, which says 4 of the 6 problems
        // belong to badfilters.
        assertEquals(List.of(
                file + "0]: Unknown filter frobnicate" + unset,
                file + "1]: not takes exactly one filter, got 2" + unset,
                file + "2]: Only durability takes a percent" + unset,
                file + "3]: Missing ) after durability(" + unset,
                "4 of 6 problems match badfilters"), run("/eq validate badfilters").subList(0, 5));
        // The quest with broken filters is not loaded, so matching it fails by name.
        assertEquals(List.of("Unknown quest: badfilters/broken"), run("/eq match badfilters/broken"));
    }
}

/*
 * Checks tasks counted from the statistics the game awards and from advancement triggers, using
 * quests in chapter t built by TaskTest.quests. The tests call the player's own stat and recipe
 * methods as the game would. Jump progress is read only after ticks(20), so it waits for a run of
 * the periodic check. Craft, use_item and criterion progress is read straight after awarding, with
 * no ticks.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.stats.Stats;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks on the stats the game awards and the advancement triggers it fires. */
class StatTaskTest extends TaskTest {
    @BeforeAll
    static void up() throws Exception {
        // hops counts the jump stat's total; fresh, with since_start, counts from a baseline taken
        // when the quest starts.
        quests("hops", "\"tasks\": [{\"type\": \"stat\", \"stat\": \"minecraft:jump\", \"min\": 3}]",
                "fresh", "\"tasks\": [{\"type\": \"stat\", \"stat\": \"minecraft:jump\", \"min\": 3, \"since_start\": true}]",
                "sticks", "\"tasks\": [{\"type\": \"craft\", \"item\": \"minecraft:stick\", \"count\": 8}]",
                "meal", "\"tasks\": [{\"type\": \"use_item\", \"item\": \"minecraft:bone_meal\", \"count\": 2}]",
                "learn", "\"tasks\": [{\"type\": \"criterion\", \"trigger\": \"minecraft:recipe_unlocked\", "
                        + "\"conditions\": {\"recipe\": \"minecraft:stick\"}}]");
    }

    /**
     * Adds one to the jump stat, as a real jump would.
     */
    static void jump() {
        game.player.awardStat(Stats.CUSTOM.get(Stats.JUMP), 1);
    }

    @Test
    void customStatsByTotalOrSinceTheStart() {
        jump();
        jump();
        // Twenty ticks give one run of the once-a-second periodic check.
        ticks(20);
        assertEquals("hops IN_PROGRESS [2]", state("hops"));
        assertEquals("fresh IN_PROGRESS [2]", state("fresh"));
        // Resetting fresh takes a new baseline at the current total of 2, so after one more jump
        // fresh reads 3 - 2 = 1 while hops reaches 3 and completes.
        run("/eq reset quest t/fresh");
        jump();
        ticks(20);
        assertEquals("hops COMPLETED [3]", state("hops"));
        assertEquals("fresh IN_PROGRESS [1]", state("fresh"));
    }

    @Test
    void craftedAndUsedItems() {
        // No ticks are needed: these counts change when the stat is awarded, and using sticks does
        // not count toward the bone-meal task.
        game.player.awardStat(Stats.ITEM_CRAFTED.get(Items.STICK), 4);
        game.player.awardStat(Stats.ITEM_USED.get(Items.STICK), 4);
        game.player.awardStat(Stats.ITEM_USED.get(Items.BONE_MEAL), 1);
        assertEquals("sticks IN_PROGRESS [4]", state("sticks"));
        assertEquals("meal IN_PROGRESS [1]", state("meal"));
        // 4 + 4 crafted sticks meet the count of 8.
        game.player.awardStat(Stats.ITEM_CRAFTED.get(Items.STICK), 4);
        game.player.awardStat(Stats.ITEM_USED.get(Items.BONE_MEAL), 1);
        assertEquals("sticks COMPLETED [8]", state("sticks"));
        assertEquals("meal COMPLETED [2]", state("meal"));
    }

    @Test
    void criterionMatchesTheTriggersConditions() {
        // The trigger fires for the torch recipe, but the conditions want stick, so the quest
        // stays untouched.
        game.player.awardRecipesByKey(List.of(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("torch"))));
        assertEquals("learn AVAILABLE", state("learn"));
        game.player.awardRecipesByKey(List.of(ResourceKey.create(Registries.RECIPE, Identifier.withDefaultNamespace("stick"))));
        assertEquals("learn COMPLETED [1]", state("learn"));
    }
}

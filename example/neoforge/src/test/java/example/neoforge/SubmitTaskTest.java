/*
 * Sends the quest screen's submit payload through TaskTest.submit, which runs one tick and returns
 * what the player was told, then checks quest state and the player's items or levels. It covers
 * consume mode for items, fluid and levels, refusals, a while condition, and the sequential, any
 * and minimum-count completion rules. The second argument of submit is the task's index within its
 * quest.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks handed in through the submit payload the quest screen sends. */
class SubmitTaskTest extends TaskTest {
    /**
     * Two checkmark tasks, reused by the completion-rule quests.
     */
    private static final String TWO = "{\"type\": \"checkmark\"}, {\"type\": \"checkmark\"}";

    @BeforeAll
    static void up() throws Exception {
        quests("tick", "\"tasks\": [{\"type\": \"checkmark\"}]",
                "sticks", "\"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:stick\", \"count\": 5, \"mode\": \"consume\"}]",
                "seen", "\"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:paper\"}]",
                "water", "\"tasks\": [{\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"mode\": \"consume\"}]",
                "levels", "\"tasks\": [{\"type\": \"xp\", \"levels\": 3, \"mode\": \"consume\"}]",
                "gated", "\"tasks\": [{\"type\": \"checkmark\", \"while\": [{\"type\": \"stage\", \"stage\": \"ready\"}]}]",
                "steps", "\"sequential\": true, \"tasks\": [" + TWO + "]",
                "either", "\"complete\": \"any\", \"tasks\": [" + TWO + "]",
                "two", "\"complete\": {\"min\": 2}, \"tasks\": [" + TWO + ", {\"type\": \"checkmark\"}]");
    }

    @Test
    void checkmarkCompletesOnSubmit() {
        assertEquals("tick AVAILABLE", state("tick"));
        submit("tick", 0);
        assertEquals("tick COMPLETED [1]", state("tick"));
    }

    @Test
    void consumedItemsLeaveTheInventory() {
        game.player.getInventory().add(new ItemStack(Items.STICK, 3));
        // Consume takes all 3 sticks for a partial count; the next submit takes only the 2 still
        // needed out of 4, leaving 2.
        submit("sticks", 0);
        assertEquals("sticks IN_PROGRESS [3]", state("sticks"));
        assertEquals(0, count(Items.STICK));
        game.player.getInventory().add(new ItemStack(Items.STICK, 4));
        submit("sticks", 0);
        assertEquals("sticks COMPLETED [5]", state("sticks"));
        assertEquals(2, count(Items.STICK));
    }

    @Test
    void consumedFluidDrainsTheBucket() {
        game.player.getInventory().add(new ItemStack(Items.WATER_BUCKET));
        // One water bucket counts 1000 toward the fluid task and leaves an empty bucket behind.
        submit("water", 0);
        assertEquals("water COMPLETED [1000]", state("water"));
        assertEquals(1, count(Items.BUCKET));
    }

    @Test
    void consumedLevelsLeaveThePlayer() {
        // Consume takes only the 3 levels the task asks for: 5 - 3 = 2.
        game.player.giveExperienceLevels(5);
        submit("levels", 0);
        assertEquals("levels COMPLETED [3]", state("levels"));
        assertEquals(2, game.player.experienceLevel);
    }

    @Test
    void detectTaskRefusesSubmission() {
        // An item task without consume mode cannot be handed in, and a name outside the loaded
        // quests is refused outright.
        assertEquals(List.of("The quest changed; try again"), submit("seen", 0));
        assertEquals(List.of("Unknown quest"), submit("nope", 0));
    }

    @Test
    void whileConditionGatesTheTask() {
        // Without stage ready the submit is ignored and progress stays 0; once the stage is added
        // the same submit completes.
        submit("gated", 0);
        assertEquals("gated AVAILABLE [0]", state("gated"));
        run("/eq stage add ready");
        submit("gated", 0);
        assertEquals("gated COMPLETED [1]", state("gated"));
    }

    @Test
    void completionRules() {
        // In a sequential quest the second task is locked until the first is done.
        assertEquals(List.of("This quest is locked"), submit("steps", 1));
        submit("steps", 0);
        assertEquals("steps IN_PROGRESS [1, 0]", state("steps"));
        submit("steps", 1);
        assertEquals("steps COMPLETED [1, 1]", state("steps"));

        // With complete any, one of the two tasks finishes the quest.
        submit("either", 1);
        assertEquals("either COMPLETED [0, 1]", state("either"));

        // With a minimum of 2, tasks 0 and 2 complete the three-task quest while task 1 stays 0.
        submit("two", 0);
        assertEquals("two IN_PROGRESS [1, 0, 0]", state("two"));
        submit("two", 2);
        assertEquals("two COMPLETED [1, 0, 1]", state("two"));
    }
}

/*
 * Runs the /eq claim, /eq claimall and /eq bank commands against a small loot chapter and checks
 * their replies and the items or energy the player ends up with. The chapter is written once
 * before all tests, with one quest for each kind of reward: a two-way choice, single items, an
 * energy amount, and a hidden quest. Each quest is completed by command before it is claimed.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** /eq claim, /eq claimall and /eq bank. */
class ClaimCommandsTest extends GameTest {
    static final String DIR = "config/embersquesting/chapters/loot/";

    @BeforeAll
    static void up() throws Exception {
        // The hidden quest depends on basics/first_steps, which no test completes. Claiming it
        // therefore meets a quest the player cannot see.
        start(EXAMPLE, DIR + "chapter.json", "{\"title\": \"Loot\"}",
                DIR + "pick.json", quest("{\"type\": \"choice\", \"options\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"},"
                        + " {\"type\": \"item\", \"item\": \"minecraft:gold_nugget\", \"count\": 2}]}"),
                DIR + "iron.json", quest("{\"type\": \"item\", \"item\": \"minecraft:iron_ingot\"}"),
                DIR + "paper.json", quest("{\"type\": \"item\", \"item\": \"minecraft:paper\", \"count\": 4}"),
                DIR + "power.json", quest("{\"type\": \"energy\", \"amount\": 1500}"),
                DIR + "hidden.json", "{\"title\": \"Hidden\", \"visibility\": \"hidden\", \"deps\": {\"all\": [\"basics/first_steps\"]},"
                        + " \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    /**
     * Wraps one or more reward objects in a quest with a single checkmark task, so completing the
     * quest by command is enough to make it claimable.
     */
    private static String quest(String reward) {
        return "{\"title\": \"Q\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": [" + reward + "]}";
    }

    @Test
    void claimAsksForAChoiceGivesItOnceAndHidesWhatThePlayerCannotSee() {
        assertEquals(List.of("Quest loot/pick is not complete"), run("/eq claim loot/pick"));
        run("/eq complete loot/pick");
        // The choice has two options, so the valid indexes are 0 and 1.
        assertEquals(List.of("Quest loot/pick needs a reward choice from 0 to 1"), run("/eq claim loot/pick"));
        assertEquals(List.of("Claimed the rewards of quest loot/pick"), said(run("/eq claim loot/pick 1")));
        // Index 1 picks the second option, the gold nugget with count 2, which gives 2 nuggets and
        // no apple.
        assertEquals(2, count(Items.GOLD_NUGGET));
        assertEquals(0, count(Items.APPLE));
        assertEquals(List.of("Quest loot/pick is already claimed"), run("/eq claim loot/pick 1"));
        // A quest the player cannot see gets the same reply as one that does not exist.
        assertEquals(List.of("Unknown quest: loot/hidden"), run("/eq claim loot/hidden"));
        assertEquals(List.of("Unknown quest: loot/nope"), run("/eq claim loot/nope"));
    }

    @Test
    void claimAllTakesEveryCompletedQuestWithoutAChoice() {
        run("/eq complete loot/iron");
        run("/eq complete loot/paper");
        assertEquals(List.of("Claimed 2 quests"), said(run("/eq claimall")));
        assertEquals(1, count(Items.IRON_INGOT));
        assertEquals(4, count(Items.PAPER));
        // A second claimall finds nothing left: the quests claimed on the first run are not taken
        // twice.
        assertEquals(List.of("Claimed 0 quests"), run("/eq claimall"));
    }

    @Test
    void bankShowsTheEnergyARewardPaidIn() {
        assertEquals(List.of("Team bank: The bank is empty", "Server bank: The bank is empty"), run("/eq bank"));
        run("/eq complete loot/power");
        // Claiming the energy reward sends both the bank notice and the claim notice.
        assertEquals(List.of("Added to the bank: 1,500 FE", "Claimed the rewards of quest loot/power"), run("/eq claim loot/power"));
        // The 1500 FE show up in the team bank, reached here by the player's name. The server bank
        // stays empty.
        assertEquals(List.of("Team bank: 1,500 FE", "Server bank: The bank is empty"), run("/eq bank Player"));
    }
}

/*
 * Checks how quest rewards are claimed: the auto and claim_all flags on a reward, and each way a
 * claim is refused, through the /eq claim command and through the client's claim request. The
 * quest files are built by one helper and written once before all tests. The claimed state is read
 * back from the quest's line in /eq dump.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Claiming: the reward flags (auto, claim_all) and the reasons a claim is refused. */
class ClaimTest extends GameTest {
    /**
     * Returns a pair of strings, the config path and the quest JSON. The extra text goes straight
     * in front of "tasks", so when it is not empty it must end with a comma and a space.
     */
    static String[] quest(String name, String extra, String rewards) {
        return new String[] {"config/embersquesting/chapters/cl/" + name + ".json", "{\"title\": \"" + name + "\", "
                + extra + "\"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": [" + rewards + "]}"};
    }

    @BeforeAll
    static void up() throws Exception {
        // The list alternates path and content, in the order start takes its file arguments.
        List<String> files = new ArrayList<>(List.of("config/embersquesting/chapters/cl/chapter.json", "{\"title\": \"Claims\"}"));
        for (String[] quest : List.of(
                quest("pick", "", "{\"type\": \"choice\", \"options\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}, "
                        + "{\"type\": \"item\", \"item\": \"minecraft:paper\"}]}"),
                quest("broken", "", "{\"type\": \"item\", \"item\": \"minecraft:feather\"}, {\"type\": \"item\", \"item\": \"minecraft:nope\"}"),
                quest("odd", "", "{\"type\": \"item\", \"item\": \"minecraft:feather\"}, {\"type\": \"custom\", \"id\": \"test:nobody\"}"),
                quest("door", "", ""),
                quest("hidden", "\"visibility\": \"hidden\", \"deps\": {\"all\": [\"cl/door\"]}, ",
                        "{\"type\": \"item\", \"item\": \"minecraft:apple\"}"),
                quest("auto", "", "{\"type\": \"item\", \"item\": \"minecraft:string\", \"auto\": \"claim\"}, "
                        + "{\"type\": \"item\", \"item\": \"minecraft:wheat\"}"),
                quest("silent", "", "{\"type\": \"item\", \"item\": \"minecraft:stick\", \"count\": 2, \"auto\": \"silent\"}"),
                quest("bulk", "", "{\"type\": \"item\", \"item\": \"minecraft:name_tag\"}"),
                quest("single", "", "{\"type\": \"item\", \"item\": \"minecraft:lead\", \"claim_all\": false}"))) {
            // Flattens each path-and-JSON pair into the list.
            files.addAll(List.of(quest));
        }
        start(EXAMPLE, files.toArray(String[]::new));
    }

    /** The quest's line of /eq dump. */
    static String state(String quest) {
        // The quest id is matched with a trailing space so that one id cannot match a longer id it
        // prefixes. orElseThrow fails the test if the quest has no line in the dump.
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    @Test
    void claimCommandRefusesABadChoiceAndRewardsThatCannotBeGiven() {
        run("/eq complete cl/pick");
        // cl/pick has two options, so index 2 is out of the allowed range of 0 to 1.
        assertEquals(List.of("Quest cl/pick needs a reward choice from 0 to 1"), run("/eq claim cl/pick 2"));

        // Nothing is given when one reward can't be: not even the rewards before it.
        run("/eq complete cl/broken");
        assertEquals(List.of("Quest cl/broken: reward item minecraft:nope does not exist"), run("/eq claim cl/broken"));
        run("/eq complete cl/odd");
        assertEquals(List.of("Quest cl/odd has a reward nothing can give"), run("/eq claim cl/odd"));
        // No feathers are given even though the feather is the first reward of both broken and
        // odd.
        assertEquals(0, count(Items.FEATHER));
        // Without the trailing "claimed" the quest is still unclaimed after the refusal.
        assertEquals("cl/odd COMPLETED [1]", state("cl/odd"));
    }

    @Test
    void claimPayloadRefusalsReachTheClient() {
        // -1 is passed where no choice index is given. A hidden quest whose dependency cl/door is
        // not complete is answered as unknown.
        ClientQuests.claim("cl/hidden", -1);
        assertEquals(List.of("Unknown quest"), ticks(1));
        ClientQuests.claim("cl/bulk", -1);
        assertEquals(List.of("This quest is not complete"), ticks(1));
        run("/eq complete cl/pick");
        // Over the client request an out-of-range choice gets a different reply than the command
        // gives for the same case.
        ClientQuests.claim("cl/pick", 5);
        assertEquals(List.of("The quest changed; try again"), ticks(1));
        run("/eq complete cl/broken");
        ClientQuests.claim("cl/broken", -1);
        assertEquals(List.of("Quest cl/broken: reward item minecraft:nope does not exist"), ticks(1));
    }

    @Test
    void autoRewardsPayOnCompletionAndSilentOnesCountAsClaimed() {
        run("/eq complete cl/auto");
        assertEquals(1, count(Items.STRING));
        assertEquals(0, count(Items.WHEAT));
        assertEquals("cl/auto COMPLETED [1]", state("cl/auto"));
        // A manual claim gives only the wheat. The auto-claimed string stays at 1, so it is not
        // paid twice.
        run("/eq claim cl/auto");
        assertEquals(List.of(1, 1), List.of(count(Items.STRING), count(Items.WHEAT)));
        assertEquals("cl/auto COMPLETED [1] claimed", state("cl/auto"));

        // A silent reward pays on completion and marks the quest claimed straight away, with no
        // manual claim.
        run("/eq complete cl/silent");
        assertEquals(2, count(Items.STICK));
        assertEquals("cl/silent COMPLETED [1] claimed", state("cl/silent"));
    }

    @Test
    void claimAllSkipsRewardsThatOptOut() {
        run("/eq complete cl/bulk");
        run("/eq complete cl/single");
        run("/eq claimall");
        assertEquals(List.of(1, 0), List.of(count(Items.NAME_TAG), count(Items.LEAD)));
        // The quest's only reward opts out of claim_all, so claimall gives no lead and leaves
        // cl/single unclaimed.
        assertEquals("cl/single COMPLETED [1]", state("cl/single"));
    }
}

/*
 * Checks reward options that change what one claim hands out: item components, per-draw bonus
 * counts, weighted draws with blank tickets, table modes and a locate reward that hides
 * coordinates and makes its target glow. The setup writes two reward tables and one quest per
 * option, each quest with a single checkmark task. Each test completes and claims its quest
 * through claim and then counts the resulting items. Because the draws are random, those tests
 * assert ranges instead of exact counts.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Reward options that change what a claim gives: item data and bonus, draw odds and blanks, table modes, locate outputs. */
class RewardOptionsTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // Starts with the chapter and the two reward tables as path/content pairs. The quest pairs
        // are appended after them.
        List<String> files = new ArrayList<>(List.of("config/embersquesting/chapters/ro/chapter.json", "{\"title\": \"Options\"}",
                "config/embersquesting/reward_tables/metals.json", "{\"options\": [{\"type\": \"item\", \"item\": \"minecraft:iron_ingot\"}, "
                        + "{\"type\": \"item\", \"item\": \"minecraft:netherite_ingot\"}]}",
                "config/embersquesting/reward_tables/gems.json", "{\"options\": [{\"type\": \"item\", \"item\": \"minecraft:emerald\"}]}"));
        // rolls 64 with a bonus of 1 on stone gives between 65 and 128 stones. odds uses 400
        // rolls, 4 blank tickets, apple at the default weight and paper at weight 3.
        for (String[] quest : List.of(
                quest("named", "{\"type\": \"item\", \"item\": \"minecraft:name_tag\", \"components\": \"{'minecraft:custom_name': 'Gift'}\"}"),
                quest("bonus", "{\"type\": \"random\", \"rolls\": 64, \"options\": [{\"type\": \"item\", \"item\": \"minecraft:stone\", \"bonus\": 1}]}"),
                quest("odds", "{\"type\": \"random\", \"rolls\": 400, \"empty\": 4, \"options\": [{\"type\": \"item\", \"item\": \"minecraft:apple\"}, "
                        + "{\"type\": \"item\", \"item\": \"minecraft:paper\", \"weight\": 3}]}"),
                quest("pick", "{\"type\": \"table\", \"table\": \"metals\", \"mode\": \"choice\"}"),
                quest("roll", "{\"type\": \"table\", \"table\": \"gems\"}"),
                quest("near", "{\"type\": \"locate\", \"kind\": \"entity\", \"ref\": \"minecraft:pig\", \"radius\": 16, \"coords\": false, "
                        + "\"glow\": true}"))) {
            files.addAll(List.of(quest));
        }
        start(EXAMPLE, files.toArray(String[]::new));
    }

    static String[] quest(String name, String reward) {
        // Path and JSON for one quest in chapter ro: a single checkmark task and the given reward.
        return new String[] {"config/embersquesting/chapters/ro/" + name + ".json",
                "{\"title\": \"" + name + "\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": [" + reward + "]}"};
    }

    /** Completes and claims the quest; returns what the claim printed but the inventory line. */
    static List<String> claim(String name, String... choice) {
        run("/eq complete ro/" + name);
        // Only the first choice argument is used, and it is appended to the claim command.
        return said(run("/eq claim ro/" + name + (choice.length > 0 ? " " + choice[0] : "")));
    }

    @Test
    void itemRewardsCarryTheirDataAndRollTheirBonus() {
        claim("named");
        ItemStack tag = game.player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(Items.NAME_TAG)).findFirst().orElseThrow();
        assertEquals("Gift", tag.getHoverName().getString());
        claim("bonus");
        // 64 draws of one item plus up to one more each.
        assertTrue(count(Items.STONE) > 64 && count(Items.STONE) <= 128, "" + count(Items.STONE));
    }

    @Test
    void drawsFollowTheWeightsAndSomeComeUpEmpty() {
        claim("odds");
        int apples = count(Items.APPLE), paper = count(Items.PAPER);
        // Out of 8 tickets: an apple 1, paper 3, nothing 4.
        assertTrue(apples > 0 && paper > apples && apples + paper < 400, apples + " apples, " + paper + " paper");
    }

    @Test
    void tablesOfferAChoiceOrDrawOne() {
        // Without a choice, a choice-mode table refuses the claim and gives the valid range. For
        // two options that is 0 to 1, so choice 1 picks the second option, the netherite ingot.
        assertEquals(List.of("Quest ro/pick needs a reward choice from 0 to 1"), claim("pick"));
        assertEquals(List.of("Claimed the rewards of quest ro/pick"), claim("pick", "1"));
        assertEquals(List.of(0, 1), List.of(count(Items.IRON_INGOT), count(Items.NETHERITE_INGOT)));
        // gems has a single option, so the draw always gives one emerald.
        claim("roll");
        assertEquals(1, count(Items.EMERALD));
    }

    @Test
    void locateRewardCanHideTheCoordinatesAndMakeTheFindGlow() {
        var pig = EntityTypes.PIG.create(game.player.level(), EntitySpawnReason.COMMAND);
        pig.setPos(3, 0, 4);
        game.player.level().addFreshEntity(pig);
        // Because "coords" is false, the message says "nearby" where a position would otherwise
        // appear.
        assertEquals(List.of("entity.minecraft.pig found nearby (6)", "Claimed the rewards of quest ro/near"), claim("near"));
        // With "glow": true the found pig is drawn glowing on the client.
        assertTrue(game.mc.shouldEntityAppearGlowing(pig));
    }
}

/*
 * Checks that an accepted quest fails on death, damage, dimension changes, timers, areas or a
 * condition that stops holding, that failing applies the quest's stage consequence, and what each
 * retry type allows afterwards. quest() builds the path and JSON of one quest in chapter fl, and
 * up() writes all of them beside the chapter file before starting the game with EXAMPLE. state()
 * and stages() read back the output of /eq commands. Triggers tied to events are posted straight
 * on the NeoForge bus, while timer, area and condition triggers need ticks so the periodic check
 * can run.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDamageEvent;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Fail triggers on accepted quests, their consequences and the retry rules. */
class FailTest extends GameTest {
    /** An accepted quest of chapter fl that fails on the trigger, punished with a stage named after it. */
    static String[] quest(String name, String trigger, String retry) {
        // The trigger and the retry are spliced in as raw JSON, so callers pass whole objects. The
        // stage consequence takes the quest's own name, so stages().contains(name) tells whether
        // that quest's punishment ran.
        return new String[] {"config/embersquesting/chapters/fl/" + name + ".json", "{\"title\": \"" + name + "\", \"accept\": true, "
                + "\"tasks\": [{\"type\": \"checkmark\"}], \"fail\": {\"on\": [" + trigger + "], "
                + "\"consequences\": [{\"type\": \"stage\", \"stage\": \"" + name + "\"}], \"retry\": " + retry + "}}"};
    }

    @BeforeAll
    static void up() throws Exception {
        // The list must be mutable, because each quest appends its path and its body as two more
        // entries of the alternating path/content list that start takes.
        List<String> files = new ArrayList<>(List.of("config/embersquesting/chapters/fl/chapter.json", "{\"title\": \"Fails\"}"));
        for (String[] quest : List.of(
                quest("death", "{\"type\": \"death\"}", "{\"type\": \"never\"}"),
                quest("hurt", "{\"type\": \"damage\", \"min\": 4}", "{\"type\": \"immediate\"}"),
                quest("stay", "{\"type\": \"leave_dimension\", \"dimension\": \"minecraft:overworld\"}",
                        "{\"type\": \"cooldown\", \"seconds\": 2}"),
                quest("timed", "{\"type\": \"timer\", \"seconds\": 2}", "{\"type\": \"never\"}"),
                quest("away", "{\"type\": \"leave_area\", \"from\": [10, 0, 10], \"to\": [20, 5, 20]}", "{\"type\": \"never\"}"),
                quest("both", "{\"type\": \"all\", \"on\": [{\"type\": \"damage\"}, "
                        + "{\"type\": \"leave_dimension\", \"dimension\": \"minecraft:the_nether\"}]}", "{\"type\": \"never\"}"),
                quest("guard", "{\"type\": \"leave\", \"condition\": {\"type\": \"tag\", \"tag\": \"on_duty\"}}", "{\"type\": \"never\"}"),
                quest("either", "{\"type\": \"any\", \"on\": [{\"type\": \"death\"}, {\"type\": \"damage\", \"min\": 10}]}",
                        "{\"type\": \"never\"}"))) {
            files.addAll(List.of(quest));
        }
        start(EXAMPLE, files.toArray(String[]::new));
    }

    static String state(String quest) {
        // The prefix ends in a space so that the first match is the line for exactly this quest,
        // not another quest whose name begins with it. If the quest is missing from the dump,
        // orElseThrow fails the test.
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    static List<String> stages() {
        String line = run("/eq stage list").getFirst();
        // Keeps what lies between the first '[' and the last character and splits it on ", ". For
        // "[death, hurt]" that gives death and hurt, and an empty "[]" gives one empty string.
        return List.of(line.substring(line.indexOf('[') + 1, line.length() - 1).split(", "));
    }

    @Test
    void deathFailsTheQuestAndPunishesOnRespawnWithNoRetry() {
        run("/eq accept fl/death");
        assertEquals("fl/death IN_PROGRESS [0]", state("fl/death"));
        // A damage source with no entities is enough, since the death trigger does not depend on
        // who killed the player.
        NeoForge.EVENT_BUS.post(new LivingDeathEvent(game.player, new DamageSource(null, null)));
        assertEquals("fl/death FAILED [0]", state("fl/death"));
        // The fail is recorded at death, but its stage consequence waits for the respawn event.
        assertFalse(stages().contains("death"), "not while dead");
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerRespawnEvent(game.player));
        assertTrue(stages().contains("death"));
        // A retry of never makes any later accept fail.
        assertEquals(List.of("Could not accept quest fl/death"), run("/eq accept fl/death"));
    }

    @Test
    void damageAtTheMinimumFailsAndRetriesAtOnce() {
        run("/eq accept fl/hurt");
        // 3 is below the minimum of 4, so the quest keeps running. 4 fails it, which shows the
        // minimum is inclusive.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(game.player, 3));
        assertEquals("fl/hurt IN_PROGRESS [0]", state("fl/hurt"));
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(game.player, 4));
        assertTrue(stages().contains("hurt"));
        // The immediate retry makes the quest available again at once, while its stage consequence
        // still applies.
        assertEquals("fl/hurt AVAILABLE [0]", state("fl/hurt"));
    }

    @Test
    void leavingTheDimensionFailsUntilTheCooldownIsOver() {
        run("/eq accept fl/stay");
        // An event naming the nether leaves the quest running, while the next one, naming the
        // overworld, fails it.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(game.player, Level.NETHER));
        assertEquals("fl/stay IN_PROGRESS [0]", state("fl/stay"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(game.player, Level.OVERWORLD));
        assertEquals("fl/stay FAILED [0]", state("fl/stay"));
        assertTrue(stages().contains("stay"));
        // The two-second cooldown is 40 ticks at 20 ticks a second, after which the quest can be
        // accepted again.
        ticks(40);
        assertEquals("fl/stay AVAILABLE [0]", state("fl/stay"));
    }

    @Test
    void allGroupFailsOnceEveryTriggerHasFiredAcrossEvents() {
        run("/eq accept fl/both");
        // A damage trigger with no minimum fires on 1 point, but an all group needs every member,
        // so the quest keeps running until the nether event. The fired damage member is therefore
        // remembered between events.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(game.player, 1));
        assertEquals("fl/both IN_PROGRESS [0]", state("fl/both"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(game.player, Level.NETHER));
        assertEquals("fl/both FAILED [0]", state("fl/both"));
    }

    @Test
    void timerAndAreaFailOnThePeriodicCheck() {
        run("/eq accept fl/timed");
        assertEquals("fl/timed IN_PROGRESS [0]", state("fl/timed"));
        ticks(40);
        assertEquals("fl/timed FAILED [0]", state("fl/timed"));
        assertTrue(stages().contains("timed"));
        // The player stands at the origin, outside the area: the next check fails the quest.
        run("/eq accept fl/away");
        assertEquals("fl/away FAILED [0]", state("fl/away"));
    }

    @Test
    void leaveFailsOnceItsConditionStopsHoldingAndAnyOnTheFirstTrigger() {
        // The tag is added before accepting, so the condition holds at first and only its removal
        // starts the failure.
        game.player.entityTags().add("on_duty");
        run("/eq accept fl/guard");
        assertEquals("fl/guard IN_PROGRESS [0]", state("fl/guard"));
        game.player.entityTags().remove("on_duty");
        ticks(20);
        assertEquals("fl/guard FAILED [0]", state("fl/guard"));

        run("/eq accept fl/either");
        // 12 passes the damage minimum of 10, and one member of an any group suffices, so no death
        // is needed.
        NeoForge.EVENT_BUS.post(new LivingDamageEvent.Post(game.player, 12));
        assertEquals("fl/either FAILED [0]", state("fl/either"));
    }
}

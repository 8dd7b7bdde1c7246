/*
 * Covers repeatable quests, start conditions and quests that cannot be abandoned, driven through
 * /eq commands and the client API. One setup writes four quests in chapter rs: one that cannot be
 * abandoned, one repeating on a 1-second cooldown with an apple reward, and one gated by a stage.
 * The reset test then writes daily and weekly quests of its own and reloads. Every check reads a
 * quest's line from /eq dump through state. Tests that wait on a cooldown or a reset use real
 * sleeps, followed by game ticks so that the return can be processed.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.io.IOException;
import java.nio.file.Files;
import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Repeatable quests coming back after their cooldown or reset, start conditions holding a quest back, and quests that may not be given up. */
class RepeatStartTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/chapters/rs/stay.json", "{\"title\": \"Stay\", \"accept\": true, \"abandon\": false, "
                        + "\"tasks\": [{\"type\": \"checkmark\"}]}",
                "config/embersquesting/chapters/rs/chapter.json", "{\"title\": \"Again\"}",
                "config/embersquesting/chapters/rs/again.json", """
                        {"title": "Again", "repeat": {"cooldown": 1}, "tasks": [{"type": "checkmark"}],
                         "rewards": [{"type": "item", "item": "minecraft:apple"}]}""",
                "config/embersquesting/chapters/rs/gated.json", """
                        {"title": "Gated", "accept": true, "start": [{"type": "stage", "stage": "key"}],
                         "tasks": [{"type": "checkmark"}]}""");
    }

    /**
     * Returns the first dump line that starts with the quest id followed by a space. The space
     * keeps an id from matching a longer id that shares its prefix. orElseThrow fails the test if
     * the quest is missing.
     */
    static String state(String quest) {
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    @Test
    void repeatableQuestComesBackOnceClaimedAndCooledDown() throws InterruptedException {
        run("/eq complete rs/again");
        // 1100 ms takes the wait just past the 1-second cooldown.
        Thread.sleep(1100);
        // The cooldown is over, but an unclaimed reward holds the quest.
        assertEquals("rs/again COMPLETED [1]", state("rs/again"));
        run("/eq claim rs/again");
        Thread.sleep(1100);
        // Both the cooldown and the claim are now done. The 20 ticks give the game time to move
        // the quest back to AVAILABLE.
        ticks(20);
        assertEquals("rs/again AVAILABLE [0]", state("rs/again"));
        run("/eq complete rs/again");
        run("/eq claim rs/again");
        // One apple per claim, so the summed count of all non-empty stacks is 2 provided nothing
        // else has reached the inventory.
        assertEquals(2, game.player.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty()).mapToInt(s -> s.getCount()).sum());
    }

    @Test
    void startConditionBlocksAcceptingUntilItHolds() {
        // startBlocked gives 0 while the stage condition fails and -1 once it holds. The refusal
        // message arrives on the next tick, which is why ticks(1) is compared with it.
        assertEquals(0, ClientQuests.startBlocked("rs/gated"));
        ClientQuests.accept("rs/gated");
        assertEquals(List.of("You cannot start this quest now"), ticks(1));
        run("/eq stage add key");
        assertEquals(-1, ClientQuests.startBlocked("rs/gated"));
        ClientQuests.accept("rs/gated");
        assertEquals("rs/gated IN_PROGRESS [0]", state("rs/gated"));
    }

    /** A quest that resets at the time, in Tokyo, daily or weekly on the day. */
    static void reset(String reset, DayOfWeek day, LocalTime time) throws IOException {
        // DayOfWeek prints as its enum name and LocalTime as hours, minutes and seconds, because
        // the caller truncates to whole seconds. Those strings fill the day and time fields.
        Files.writeString(folder.resolve("config/embersquesting/chapters/rs/" + reset + ".json"), "{\"title\": \"" + reset
                + "\", \"repeat\": {\"reset\": \"" + reset + "\", \"day\": \"" + day + "\", \"time\": \"" + time
                + "\", \"zone\": \"Asia/Tokyo\"}, \"tasks\": [{\"type\": \"checkmark\"}]}");
    }

    @Test
    void resetsComeAtTheirTimeInTheirZoneAndWeeklyOnesOnTheirDay() throws Exception {
        // Two seconds ahead in Tokyo, truncated so the time string has no fraction. The daily
        // quest resets at that moment. The weekly quest is set to the next day, so its reset is
        // still ahead when the assertions run.
        ZonedDateTime soon = ZonedDateTime.now(ZoneId.of("Asia/Tokyo")).plusSeconds(2).truncatedTo(ChronoUnit.SECONDS);
        reset("daily", soon.getDayOfWeek(), soon.toLocalTime());
        reset("weekly", soon.getDayOfWeek().plus(1), soon.toLocalTime());
        run("/eq reload");
        for (String quest : List.of("rs/daily", "rs/weekly")) {
            run("/eq complete " + quest);
            run("/eq claim " + quest);
        }
        // Sleeps until the reset moment plus a 500 ms margin. Math.max keeps the sleep from going
        // negative if the reload and claims took longer than 2 seconds.
        Thread.sleep(Math.max(0, soon.toInstant().toEpochMilli() - System.currentTimeMillis()) + 500);
        ticks(20);
        assertEquals("rs/daily AVAILABLE [0]", state("rs/daily"));
        assertEquals("rs/weekly COMPLETED [1] claimed", state("rs/weekly"), "a week from tomorrow");
    }

    @Test
    void aQuestThatMayNotBeAbandonedStays() {
        run("/eq accept rs/stay");
        // With "abandon": false the command refuses and reports failure, and the quest stays in
        // progress.
        assertEquals(List.of("Could not abandon quest rs/stay"), run("/eq abandon rs/stay"));
        assertEquals("rs/stay IN_PROGRESS [0]", state("rs/stay"));
    }
}

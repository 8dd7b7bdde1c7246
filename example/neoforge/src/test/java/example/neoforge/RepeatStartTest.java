package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;

import java.util.List;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Repeatable quests coming back after their cooldown, and start conditions holding a quest back. */
class RepeatStartTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/chapters/rs/chapter.json", "{\"title\": \"Again\"}",
                "config/embersquesting/chapters/rs/again.json", """
                        {"title": "Again", "repeat": {"cooldown": 1}, "tasks": [{"type": "checkmark"}],
                         "rewards": [{"type": "item", "item": "minecraft:apple"}]}""",
                "config/embersquesting/chapters/rs/gated.json", """
                        {"title": "Gated", "accept": true, "start": [{"type": "stage", "stage": "key"}],
                         "tasks": [{"type": "checkmark"}]}""");
    }

    static String state(String quest) {
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    @Test
    void repeatableQuestComesBackOnceClaimedAndCooledDown() throws InterruptedException {
        run("/eq complete rs/again");
        Thread.sleep(1100);
        // The cooldown is over, but an unclaimed reward holds the quest.
        assertEquals("rs/again COMPLETED [1]", state("rs/again"));
        run("/eq claim rs/again");
        Thread.sleep(1100);
        ticks(20);
        assertEquals("rs/again AVAILABLE [0]", state("rs/again"));
        run("/eq complete rs/again");
        run("/eq claim rs/again");
        assertEquals(2, game.player.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty()).mapToInt(s -> s.getCount()).sum());
    }

    @Test
    void startConditionBlocksAcceptingUntilItHolds() {
        assertEquals(0, ClientQuests.startBlocked("rs/gated"));
        ClientQuests.accept("rs/gated");
        assertEquals(List.of("You cannot start this quest now"), ticks(1));
        run("/eq stage add key");
        assertEquals(-1, ClientQuests.startBlocked("rs/gated"));
        ClientQuests.accept("rs/gated");
        assertEquals("rs/gated IN_PROGRESS [0]", state("rs/gated"));
    }
}

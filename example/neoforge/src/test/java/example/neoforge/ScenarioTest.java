package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.EqKeys;

import java.util.List;

import net.minecraft.core.registries.BuiltInRegistries;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ScenarioTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE);
    }

    @Test
    void questGoesFromAvailableToCompletedToClaimed() {
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "stages []"), run("/eq dump"));
        assertEquals(List.of("Completed quest basics/first_steps for Player"), run("/eq complete basics/first_steps"));
        assertEquals(List.of("Claimed the rewards of quest basics/first_steps", "Inventory: 3 minecraft:emerald"),
                run("/eq claim basics/first_steps"));
        assertEquals(List.of(OWNERS, "basics/first_steps COMPLETED [1] claimed", "stages []"), run("/eq dump"));
    }

    @Test
    void hostDoesTheGamesPartAtStart() {
        assertEquals(List.of("embersquesting:quest_book", "embersquesting:quest_screen", "embersquesting:quest_port"),
                game.toolsTab.stream().map(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).toString()).toList());
        assertTrue(List.of(game.mc.options.keyMappings).contains(EqKeys.OPEN));
        assertTrue(game.mc.getResourcePackRepository().getSelectedIds().contains("embersquesting/pack"));
    }

    @Test
    void mistypedCommandPrintsBrigadiersError() {
        assertEquals(List.of("Incorrect argument for command", "eq compelte basics/first_steps<--[HERE]"),
                run("/eq compelte basics/first_steps"));
    }
}

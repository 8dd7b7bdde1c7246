/*
 * Checks that a break_block task counts block breaks reported through Fabric API's after-break
 * event. It fires that event twice for stone and reads the quest state back from /eq dump.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BreakBlockTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The dig quest asks for two stone blocks, so two fired events should be enough to
        // complete it.
        start(EXAMPLE, "config/embersquesting/chapters/mining/chapter.json", "{\"title\": \"Mining\"}",
                "config/embersquesting/chapters/mining/dig.json",
                "{\"title\": \"Dig\", \"tasks\": [{\"type\": \"break_block\", \"block\": \"minecraft:stone\", \"count\": 2}]}");
    }

    @Test
    void breakingStoneCompletesTheQuest() {
        for (int i = 0; i < 2; i++) {
            // The event is fired directly instead of breaking a real block, so the null block
            // entity stands in for stone's, which has none.
            PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(game.player.level(), game.player, BlockPos.ZERO,
                    Blocks.STONE.defaultBlockState(), null);
        }
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "mining/dig COMPLETED [2]", "stages []"),
                run("/eq dump"));
    }
}

package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.pellatec.embersquesting.mixin.EntityAccessor;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BreakBlockTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, "config/embersquesting/chapters/mining/chapter.json", "{\"title\": \"Mining\"}",
                "config/embersquesting/chapters/mining/dig.json",
                "{\"title\": \"Dig\", \"tasks\": [{\"type\": \"break_block\", \"block\": \"minecraft:stone\", \"count\": 2}]}");
    }

    @Test
    void breakingStoneCompletesTheQuest() {
        assertInstanceOf(EntityAccessor.class, game.player, "the mixins apply");
        for (int i = 0; i < 2; i++) {
            NeoForge.EVENT_BUS.post(new BreakBlockEvent(game.player.level(), BlockPos.ZERO, Blocks.STONE.defaultBlockState(), game.player));
        }
        assertEquals(List.of(OWNERS, "basics/first_steps AVAILABLE", "mining/dig COMPLETED [2]", "stages []"),
                run("/eq dump"));
    }
}

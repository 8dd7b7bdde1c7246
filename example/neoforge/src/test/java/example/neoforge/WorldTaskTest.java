/*
 * Checks three task kinds tied to the world. An observe task needs a gold block looked at for 40
 * unbroken ticks, and a build task needs a two-layer shape. Two listen tasks are credited from
 * heard ranges of a sound, one by seconds and one by percent. Each test moves the player or
 * reports from the client, then reads the quest's state string.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.net.C2SListenPayload.Range;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Tasks on what the player looks at, builds and hears. */
class WorldTaskTest extends TaskTest {
    @BeforeAll
    static void up() throws Exception {
        // The hut test places SS at y 64 and B above it at y 65, which shows that the first layer
        // is the bottom one.
        quests("watch", "\"tasks\": [{\"type\": \"observe\", \"block\": \"minecraft:gold_block\", \"ticks\": 40}]",
                "hut", "\"tasks\": [{\"type\": \"build\", \"layers\": [[\"SS\"], [\"B\"]], "
                        + "\"key\": {\"S\": \"minecraft:stone\", \"B\": \"minecraft:stone_bricks\"}}]",
                "hear", "\"tasks\": [{\"type\": \"listen\", \"source\": \"eq:media/theme.ogg\", \"seconds\": 2}]",
                "half", "\"tasks\": [{\"type\": \"listen\", \"source\": \"eq:media/theme.ogg\", \"percent\": 50}]");
    }

    @Test
    void lookingCountsOnlyWhileHeld() {
        // Yaw 0 faces +z, so with level pitch the player's eyes, at about y 65.6, look straight at
        // the block 2.5 blocks ahead. Yaw 180 turns them away.
        game.player.level().setBlock(new BlockPos(40, 65, 43), Blocks.GOLD_BLOCK.defaultBlockState(), 3);
        game.player.setPos(40.5, 64, 40.5);
        game.player.setXRot(0);
        // Looks of 20 and then 30 ticks add up to 50, more than the 40 needed. The quest still
        // stays open, because turning away between them restarts the count.
        for (int held : new int[] {20, 30}) {
            game.player.setYRot(0);
            ticks(held);
            game.player.setYRot(180);
            assertEquals("watch AVAILABLE", state("watch"));
        }
        game.player.setYRot(0);
        ticks(40);
        game.player.setYRot(180);
        assertEquals("watch COMPLETED [1]", state("watch"));
    }

    @Test
    void buildCompletesWithItsLastBlock() {
        // These two blocks leave the shape one stone short, so the quest stays open until the
        // stone at x 61 completes it.
        place(new BlockPos(60, 64, 60), Blocks.STONE.defaultBlockState());
        place(new BlockPos(60, 65, 60), Blocks.STONE_BRICKS.defaultBlockState());
        assertEquals("hut AVAILABLE", state("hut"));
        place(new BlockPos(61, 64, 60), Blocks.STONE.defaultBlockState());
        assertEquals("hut COMPLETED [1]", state("hut"));
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void listeningCreditsHeardSeconds() {
        // More than a client can have heard since it started is refused.
        ClientQuests.listen("eq:media/theme.ogg", 4, List.of(new Range(0, 4)));
        assertEquals("hear AVAILABLE", state("hear"));
        // The range 0 to 2 gives 2 seconds heard, which is enough for hear. It is also 2 of the 4
        // passed as the second argument, which is 50 percent and enough for half. The states show
        // these amounts as [2] and [50].
        ClientQuests.listen("eq:media/theme.ogg", 4, List.of(new Range(0, 2)));
        assertEquals("hear COMPLETED [2]", state("hear"));
        assertEquals("half COMPLETED [50]", state("half"));
    }
}

/*
 * Checks quest screen blocks on NeoForge: adjoining screens join into a wall that one controller
 * block entity runs, and a wall linked to a task takes items in through the NeoForge item
 * capability. place() sets a north-facing screen into the server overworld and then calls
 * setPlacedBy with the placing player, as the block item would. wall() turns any screen position
 * into its wall's controller.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.authlib.GameProfile;

import dev.pellatec.embersquesting.block.QuestScreenBlock;
import dev.pellatec.embersquesting.block.QuestScreenEntity;
import dev.pellatec.embersquesting.neoforge.NeoForgeBlocks;
import dev.pellatec.embersquesting.net.C2SLinkPayload;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Quest screens on NeoForge: how far a wall grows, whose screens join it, and the wall taking items in for its linked task. */
class ScreenWallTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        // The feed quest needs five apples in consume mode, so items put into a linked wall count
        // toward it.
        start(EXAMPLE, "config/embersquesting/chapters/scr/chapter.json", "{\"title\": \"Screens\"}",
                "config/embersquesting/chapters/scr/feed.json", "{\"title\": \"Feed\", \"tasks\": [{\"type\": \"item\", "
                        + "\"item\": \"minecraft:apple\", \"count\": 5, \"mode\": \"consume\"}]}");
    }

    /** A north-facing screen put down by the player as its block item does. */
    static BlockPos place(BlockPos pos, ServerPlayer by) {
        BlockState north = NeoForgeBlocks.SCREEN.get().defaultBlockState().setValue(QuestScreenBlock.FACING, Direction.NORTH);
        game.server.overworld().setBlockAndUpdate(pos, north);
        // setPlacedBy receives the placer, and the second half of the first test relies on it: a
        // screen by another player stays out of the wall.
        north.getBlock().setPlacedBy(game.server.overworld(), pos, north, by, new ItemStack(north.getBlock()));
        return pos;
    }

    static QuestScreenEntity wall(BlockPos pos) {
        return ((QuestScreenEntity) game.server.overworld().getBlockEntity(pos)).controller();
    }

    @Test
    void aWallStopsAtSevenAndTakesOnlyItsPlacersScreens() {
        // A row of eight, west from x = 0: the last one forms a wall of seven with its neighbours, the first is left alone.
        for (int x = 0; x > -8; x--) place(new BlockPos(x, 10, 20), game.player);
        // The screen at x = 0 is left on its own with width 1, while the one at x = -7 controls
        // the seven from x = -1 to x = -7.
        assertEquals(List.of(1, 7), List.of(wall(new BlockPos(0, 10, 20)).width(), wall(new BlockPos(-7, 10, 20)).width()));

        ServerPlayer other = new ServerPlayer(game.server, game.server.overworld(), new GameProfile(UUID.randomUUID(), "Other"));
        BlockPos theirs = place(new BlockPos(0, 11, 20), other);
        // A screen that joins nothing is its own controller, so its position comes back unchanged
        // and its height stays 1.
        assertEquals(theirs, wall(theirs).getBlockPos());
        assertEquals(1, wall(theirs).height());
    }

    @Test
    void aLinkedWallTakesItemsIntoItsTask() {
        place(new BlockPos(0, 1, 3), game.player);
        BlockPos side = place(new BlockPos(-1, 1, 3), game.player);
        // The link names the quest id and task index 0, the apple task.
        ClientPacketDistributor.sendToServer(new C2SLinkPayload(side, "scr/feed", 0));
        try (Transaction transaction = Transaction.openRoot()) {
            // All three apples are accepted through the south face; only the commit makes the
            // insert stick.
            assertEquals(3, Capabilities.Item.BLOCK.getCapability(game.server.overworld().getBlockEntity(side), Direction.SOUTH)
                    .insert(0, ItemResource.of(new ItemStack(Items.APPLE)), 3, transaction));
            transaction.commit();
        }
        // Three of the five apples are recorded, so the quest is still in progress.
        assertEquals(List.of("scr/feed IN_PROGRESS [3]"), run("/eq dump").stream().filter(line -> line.startsWith("scr/")).toList());
    }
}

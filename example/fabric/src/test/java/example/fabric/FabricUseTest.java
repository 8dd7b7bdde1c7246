/*
 * Tests Fabric's block and entity use callbacks, and blocks placed from the hand, against one game
 * whose book opens from bookshelves and villagers and whose use chapter holds a use-on-block, a
 * use-on-entity and a place-block quest. The useBlock and useEntity helpers fire the callbacks
 * directly for the shared player, and a tick lets the client or the quest state catch up before
 * each check. Progress is read from /eq dump lines filtered by quest id.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.pellatec.embersquesting.client.ui.QuestScreen;

import java.util.List;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Fabric's use callbacks: book openers on the main hand, and use-on tasks counted once per click; and
 * blocks placed from the hand, which reach place tasks through the block item's mixin.
 */
class FabricUseTest extends GameTest {
    /**
     * Chapter folder of the three quests; each id is use/ plus the file name.
     */
    private static final String USE = "config/embersquesting/chapters/use/";

    @BeforeAll
    static void up() throws Exception {
        // The book opens on using a bookshelf or a villager; table needs two uses of an apple on a
        // crafting table, wall two placed cobblestone, zombie one use on a zombie.
        start(EXAMPLE, "config/embersquesting/book.json",
                "{\"title\": \"Starter Book\", \"opens\": [{\"block\": \"minecraft:bookshelf\"}, {\"entity\": \"minecraft:villager\"}]}",
                USE + "chapter.json", "{\"title\": \"Use\"}",
                USE + "table.json", "{\"title\": \"Table\", \"tasks\": [{\"type\": \"use_on_block\", "
                        + "\"block\": \"minecraft:crafting_table\", \"item\": \"minecraft:apple\", \"count\": 2}]}",
                USE + "zombie.json", "{\"title\": \"Zombie\", \"tasks\": [{\"type\": \"use_on_entity\", \"entity\": \"minecraft:zombie\"}]}",
                USE + "wall.json", "{\"title\": \"Wall\", \"tasks\": [{\"type\": \"place_block\", "
                        + "\"block\": \"minecraft:cobblestone\", \"count\": 2}]}");
    }

    /**
     * Sets the block at one fixed spot, replacing whatever an earlier call left there, then fires
     * the use callback as a click on its top face with the given hand.
     */
    static InteractionResult useBlock(Block block, InteractionHand hand) {
        ServerLevel level = game.server.overworld();
        BlockPos pos = new BlockPos(1, 64, 0);
        level.setBlockAndUpdate(pos, block.defaultBlockState());
        return UseBlockCallback.EVENT.invoker().interact(game.player, level, hand,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }

    static InteractionResult useEntity(Entity target) {
        // Fires the use-entity callback with the main hand and a null hit result; the entity need
        // not be in the level.
        return UseEntityCallback.EVENT.invoker().interact(game.player, target.level(), InteractionHand.MAIN_HAND, target, null);
    }

    @Test
    void bookshelvesAndVillagersOpenTheBookForTheMainHandOnly() {
        // The off hand passes and opens nothing; only a main-hand use succeeds, and the screen
        // shows on the next tick. The screen is closed after each check so the next starts with
        // none open.
        assertEquals(InteractionResult.PASS, useBlock(Blocks.BOOKSHELF, InteractionHand.OFF_HAND));
        ticks(1);
        assertNull(QuestScreen.current());
        assertEquals(InteractionResult.SUCCESS, useBlock(Blocks.BOOKSHELF, InteractionHand.MAIN_HAND));
        ticks(1);
        assertNotNull(QuestScreen.current());
        game.mc.gui.setScreen(null);
        assertEquals(InteractionResult.SUCCESS, useEntity(new Villager(EntityTypes.VILLAGER, game.server.overworld())));
        ticks(1);
        assertNotNull(QuestScreen.current());
        game.mc.gui.setScreen(null);
    }

    @Test
    void bothHandsInOneTickCountOneUseAndAnEmptyHandDoesNotHideTheOther() {
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.APPLE));
        game.player.setItemInHand(InteractionHand.OFF_HAND, new ItemStack(Items.APPLE));
        // Both hands used on the table in one tick count as a single use: 1 of the 2.
        useBlock(Blocks.CRAFTING_TABLE, InteractionHand.MAIN_HAND);
        useBlock(Blocks.CRAFTING_TABLE, InteractionHand.OFF_HAND);
        ticks(1);
        assertEquals(List.of("use/table IN_PROGRESS [1]"), table());
        // With the off hand emptied, the main-hand use passes the event on, and after the next
        // tick the count still reaches 2 and the quest completes.
        game.player.setItemInHand(InteractionHand.OFF_HAND, ItemStack.EMPTY);
        assertEquals(InteractionResult.PASS, useBlock(Blocks.CRAFTING_TABLE, InteractionHand.MAIN_HAND));
        useBlock(Blocks.CRAFTING_TABLE, InteractionHand.OFF_HAND);
        ticks(1);
        assertEquals(List.of("use/table COMPLETED [2]"), table());
    }

    static List<String> table() {
        return run("/eq dump").stream().filter(l -> l.startsWith("use/table")).toList();
    }

    @Test
    void usingAZombieCountsForTheTask() {
        // A zombie is no book opener, so the callback passes, yet the use still counts after a
        // tick.
        assertEquals(InteractionResult.PASS, useEntity(new Zombie(EntityTypes.ZOMBIE, game.server.overworld())));
        ticks(1);
        assertEquals(List.of("use/zombie COMPLETED [1]"), run("/eq dump").stream().filter(l -> l.startsWith("use/zombie")).toList());
    }

    static List<String> wall() {
        return run("/eq dump").stream().filter(l -> l.startsWith("use/wall")).toList();
    }

    @Test
    void cobblestonePlacedFromTheHandCountsAndABlockSetOtherwiseDoesNot() {
        ServerLevel level = game.server.overworld();
        // A stone floor to click on, and cobblestone set straight into the level beside it, which
        // is not placed from a hand and leaves the quest AVAILABLE.
        BlockPos floor = new BlockPos(4, 64, 0);
        level.setBlockAndUpdate(floor, Blocks.STONE.defaultBlockState());
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Blocks.COBBLESTONE, 2));
        level.setBlockAndUpdate(floor.relative(Direction.NORTH), Blocks.COBBLESTONE.defaultBlockState());
        ticks(1);
        assertEquals(List.of("use/wall AVAILABLE"), wall());

        // Right-clicks on the top of the stone, then of the placed block, as the game uses the held
        // item; the second uses up the last one in the hand.
        for (BlockPos clicked : List.of(floor, floor.above())) {
            // useOn on the held block item places a cobblestone above the clicked block; the
            // second click targets the one just placed, and the two placements meet the count of
            // 2.
            game.player.getMainHandItem().getItem().useOn(new UseOnContext(level, game.player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false)));
        }
        ticks(1);
        assertEquals(List.of("use/wall COMPLETED [2]"), wall());
    }
}

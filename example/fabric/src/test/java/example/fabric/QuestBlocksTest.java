/*
 * Covers the quest screen and quest port blocks in one game started with team_reborn_energy
 * reported loaded, so ports also offer energy storage beside items and fluids. Blocks go down
 * through place, which also calls setPlacedBy with the player, and use clicks a block without an
 * item on the server or client side. Link and output payloads from the client choose what a port
 * feeds or pays out, and Fabric transactions move items, fluids and energy, where an aborted one
 * leaves no effect. Progress and banks are read back through the /eq commands.
 */
package example.fabric;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import dev.pellatec.embersquesting.block.QuestPortBlock;
import dev.pellatec.embersquesting.block.QuestPortEntity;
import dev.pellatec.embersquesting.block.QuestScreenBlock;
import dev.pellatec.embersquesting.block.QuestScreenEntity;
import dev.pellatec.embersquesting.client.ui.LinkPicker;
import dev.pellatec.embersquesting.client.ui.OutputPicker;
import dev.pellatec.embersquesting.fabric.FabricBlocks;
import dev.pellatec.embersquesting.net.C2SLinkPayload;
import dev.pellatec.embersquesting.net.C2SOutputPayload;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidStorage;
import net.fabricmc.fabric.api.transfer.v1.fluid.FluidVariant;
import net.fabricmc.fabric.api.transfer.v1.item.ItemStorage;
import net.fabricmc.fabric.api.transfer.v1.item.ItemVariant;
import net.fabricmc.fabric.api.transfer.v1.transaction.Transaction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import team.reborn.energy.api.EnergyStorage;

/** The quest screen and port on Fabric: walls, pickers, modes, links, and transfers through Fabric's Transfer API. */
class QuestBlocksTest extends GameTest {
    /**
     * Chapter folder; feed's tasks, by index 0, 1 and 2 as the link payloads name them, take 5
     * apples, water and 500 energy, and pay rewards 1000 energy and 2000 mB of water.
     */
    private static final String BLOCKS = "config/embersquesting/chapters/blocks/";

    @BeforeAll
    static void up() throws Exception {
        start(List.of("team_reborn_energy"), EXAMPLE, BLOCKS + "chapter.json", "{\"title\": \"Blocks\"}",
                BLOCKS + "feed.json", "{\"title\": \"Feed\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:apple\", "
                        + "\"count\": 5, \"mode\": \"consume\"}, {\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"mode\": \"consume\"}, "
                        + "{\"type\": \"energy\", \"amount\": 500}]}",
                BLOCKS + "pay.json", "{\"title\": \"Pay\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": "
                        + "[{\"type\": \"energy\", \"amount\": 1000}, {\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"amount\": 2000}]}");
    }

    /** Puts the block down as a block item does, placed by the player. */
    static BlockPos place(BlockState state, BlockPos pos) {
        // Setting the state alone skips what placement does, so setPlacedBy follows with the
        // player and a stack of the block.
        game.server.overworld().setBlockAndUpdate(pos, state);
        state.getBlock().setPlacedBy(game.server.overworld(), pos, state, game.player, new ItemStack(state.getBlock()));
        return pos;
    }

    static InteractionResult use(Level level, BlockPos pos, boolean sneaking) {
        // The side follows the level: a client level uses the client's player, any other the
        // server player; sneaking is set before the click, since the port acts differently on a
        // sneak-use.
        var player = level.isClientSide() ? game.mc.player : game.player;
        player.setShiftKeyDown(sneaking);
        return level.getBlockState(pos).useWithoutItem(level, player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.NORTH, pos, false));
    }

    static String feed() {
        // The feed quest's dump line, or an empty string when there is none.
        return run("/eq dump").stream().filter(line -> line.startsWith("blocks/feed")).findFirst().orElse("");
    }

    @Test
    void screensOfOneFacingMergeIntoAWallAndUseOpensTheLinkPicker() {
        // Two north-facing screens side by side form one wall 2 wide and 1 high whose blocks
        // report the same controller; the east-facing one above stays its own controller.
        BlockState north = FabricBlocks.SCREEN.defaultBlockState().setValue(QuestScreenBlock.FACING, Direction.NORTH);
        BlockPos right = place(north, new BlockPos(0, 10, 9));
        BlockPos left = place(north, right.relative(Direction.WEST));
        BlockPos other = place(north.setValue(QuestScreenBlock.FACING, Direction.EAST), right.above());
        QuestScreenEntity wall = ((QuestScreenEntity) game.server.overworld().getBlockEntity(left)).controller();
        assertEquals(List.of(2, 1, wall.getBlockPos()), List.of(wall.width(), wall.height(),
                ((QuestScreenEntity) game.server.overworld().getBlockEntity(right)).controller().getBlockPos()));
        assertEquals(other, ((QuestScreenEntity) game.server.overworld().getBlockEntity(other)).controller().getBlockPos());

        // The client holds the wall once the server sent it; using it there opens the picker.
        ticks(1);
        // After a tick the client level holds the wall, and using it there opens the link picker.
        assertEquals(InteractionResult.SUCCESS, use(game.mc.level, right, false));
        assertInstanceOf(LinkPicker.class, game.mc.gui.screen());
        game.mc.gui.setScreen(null);
    }

    @Test
    void sneakUseTogglesThePortAndAnOutputShowsItsFundsToChooseFrom() {
        BlockPos pos = place(FabricBlocks.PORT.defaultBlockState(), new BlockPos(2, 1, -1));
        // A sneak-use switches the port to output mode and tells the player Output.
        assertEquals(List.of("Output"), told(() -> assertEquals(InteractionResult.SUCCESS, use(game.server.overworld(), pos, true))));
        assertEquals(QuestPortBlock.Mode.OUTPUT, game.server.overworld().getBlockState(pos).getValue(QuestPortBlock.MODE));

        // A plain use of an output port opens the output picker on the client after a tick; the
        // output payload then records energy as the port's choice.
        use(game.server.overworld(), pos, false);
        ticks(1);
        assertInstanceOf(OutputPicker.class, game.mc.gui.screen());
        game.mc.gui.setScreen(null);
        ClientPlayNetworking.send(new C2SOutputPayload(pos, "energy"));
        assertEquals("energy", ((QuestPortEntity) game.server.overworld().getBlockEntity(pos)).choice());
    }

    @Test
    void aLinkedInputTakesItemsFluidsAndEnergyIntoItsTask() {
        BlockPos pos = place(FabricBlocks.PORT.defaultBlockState(), new BlockPos(-2, 1, 1));
        // Linking to task 0 of feed makes the port's sides accept apples for that task.
        ClientPlayNetworking.send(new C2SLinkPayload(pos, "blocks/feed", 0));
        // Three apples inserted in a transaction closed without commit are rolled back; only the
        // committed three count, 3 of the 5.
        try (Transaction aborted = Transaction.openOuter()) {
            assertEquals(3, ItemStorage.SIDED.find(game.server.overworld(), pos, Direction.UP)
                    .insert(ItemVariant.of(new ItemStack(Items.APPLE)), 3, aborted));
        }
        try (Transaction transaction = Transaction.openOuter()) {
            assertEquals(3, ItemStorage.SIDED.find(game.server.overworld(), pos, Direction.UP)
                    .insert(ItemVariant.of(new ItemStack(Items.APPLE)), 3, transaction));
            transaction.commit();
        }
        // Relinked to the fluid task, the port takes 81,000 droplets, one bucket, which the dump
        // shows as 1000 mB.
        ClientPlayNetworking.send(new C2SLinkPayload(pos, "blocks/feed", 1));
        try (Transaction transaction = Transaction.openOuter()) {
            assertEquals(81_000, FluidStorage.SIDED.find(game.server.overworld(), pos, Direction.UP)
                    .insert(FluidVariant.of(Fluids.WATER), 81_000, transaction));
            transaction.commit();
        }
        // Relinked to the energy task, the port accepts 500 of the 800 offered, the task's amount;
        // earlier progress stays, so the dump reads 3, 1000, 500.
        ClientPlayNetworking.send(new C2SLinkPayload(pos, "blocks/feed", 2));
        try (Transaction transaction = Transaction.openOuter()) {
            assertEquals(500, EnergyStorage.SIDED.find(game.server.overworld(), pos, Direction.UP).insert(800, transaction));
            transaction.commit();
        }
        assertEquals("blocks/feed IN_PROGRESS [3, 1000, 500]", feed());
    }

    @Test
    void anOutputPortPaysOutOfTheOwnersBankAndAnAbortPutsItBack() {
        // Completing and claiming pay puts 1000 FE and 2000 mB of water in the owners' bank; the
        // sneak-use below turns the new port to output.
        run("/eq complete blocks/pay");
        run("/eq claim blocks/pay");
        BlockPos pos = place(FabricBlocks.PORT.defaultBlockState(), new BlockPos(1, 1, 2));
        use(game.server.overworld(), pos, true);
        var fluids = FluidStorage.SIDED.find(game.server.overworld(), pos, Direction.UP);
        // Asking for 500,000 droplets yields the whole 162,000 the bank holds (2000 mB at 81
        // droplets per mB); the abort puts it all back.
        try (Transaction aborted = Transaction.openOuter()) {
            assertEquals(162_000, fluids.extract(FluidVariant.of(Fluids.WATER), 500_000, aborted));
        }
        // Committed: 300 FE and 40,500 droplets (500 mB) leave, so the team bank holds 700 FE and
        // 1,500 mB, while the server bank stays empty.
        try (Transaction transaction = Transaction.openOuter()) {
            assertEquals(300, EnergyStorage.SIDED.find(game.server.overworld(), pos, Direction.UP).extract(300, transaction));
            assertEquals(40_500, fluids.extract(FluidVariant.of(Fluids.WATER), 40_500, transaction));
            transaction.commit();
        }
        assertEquals(List.of("Team bank: 1,500 mB of block.minecraft.water, 700 FE", "Server bank: The bank is empty"), run("/eq bank"));
    }
}

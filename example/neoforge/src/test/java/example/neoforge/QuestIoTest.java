/*
 * Places quest ports and drives them through NeoForge's item, fluid and energy capabilities inside
 * transactions. An input port is linked to each task of a feeding quest in turn and fed. Aborted
 * and committed amounts are then told apart in /eq dump. Rewards are claimed into the owners'
 * bank, and an output port pays them out through the same capabilities. Aborted extractions leave
 * the bank unchanged, as /eq bank shows.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import dev.pellatec.embersquesting.net.C2SLinkPayload;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The quest port's item and fluid transfers through NeoForge's capabilities, and payouts out of the owners' bank (energy in: PortTaskTest). */
class QuestIoTest extends GameTest {
    /**
     * The folder of the ports chapter, used as a prefix for its files.
     */
    private static final String PORTS = "config/embersquesting/chapters/ports/";

    @BeforeAll
    static void up() throws Exception {
        // feed needs 5 apples and some water, both consumed; pay rewards 1000 FE and 2000 mB of
        // water.
        start(EXAMPLE, PORTS + "chapter.json", "{\"title\": \"Ports\"}",
                PORTS + "feed.json", "{\"title\": \"Feed\", \"tasks\": [{\"type\": \"item\", \"item\": \"minecraft:apple\", "
                        + "\"count\": 5, \"mode\": \"consume\"}, {\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"mode\": \"consume\"}]}",
                PORTS + "pay.json", "{\"title\": \"Pay\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": "
                        + "[{\"type\": \"energy\", \"amount\": 1000}, {\"type\": \"fluid\", \"fluid\": \"minecraft:water\", \"amount\": 2000}]}");
    }

    @Test
    void aLinkedInputTakesItemsAndFluidsIntoItsTask() {
        BlockEntity port = port(new BlockPos(-2, 1, 1));
        // Links the port to feed's task 0, the apples.
        ClientPacketDistributor.sendToServer(new C2SLinkPayload(port.getBlockPos(), "ports/feed", 0));
        var items = Capabilities.Item.BLOCK.getCapability(port, Direction.UP);
        try (Transaction aborted = Transaction.openRoot()) {
            // The insert reports 3, but closing without a commit drops it.
            assertEquals(3, items.insert(0, ItemResource.of(new ItemStack(Items.APPLE)), 3, aborted));
        }
        try (Transaction transaction = Transaction.openRoot()) {
            // Only this committed 3 counts, leaving the apple task at 3 of 5.
            assertEquals(3, items.insert(0, ItemResource.of(new ItemStack(Items.APPLE)), 3, transaction));
            transaction.commit();
        }
        // Relinking the same port to task 1 sends what it gets next to the water task.
        ClientPacketDistributor.sendToServer(new C2SLinkPayload(port.getBlockPos(), "ports/feed", 1));
        try (Transaction transaction = Transaction.openRoot()) {
            assertEquals(1000, Capabilities.Fluid.BLOCK.getCapability(port, Direction.UP)
                    .insert(0, FluidResource.of(Fluids.WATER), 1000, transaction));
            transaction.commit();
        }
        // [3, 1000] shows the aborted apples were not counted.
        assertEquals(List.of("ports/feed IN_PROGRESS [3, 1000]"),
                run("/eq dump").stream().filter(line -> line.startsWith("ports/feed")).toList());
    }

    @Test
    void anOutputPortPaysOutOfTheOwnersBankAndAnAbortPutsItBack() {
        run("/eq complete ports/pay");
        // Claiming puts the energy and water rewards into the team bank.
        run("/eq claim ports/pay");
        BlockEntity port = port(new BlockPos(1, 1, 2));
        game.player.setShiftKeyDown(true);
        // Used while sneaking with no item before the test treats it as an output port; shift is
        // cleared afterwards so later actions are not sneaking.
        port.getBlockState().useWithoutItem(game.server.overworld(), game.player,
                new BlockHitResult(Vec3.atCenterOf(port.getBlockPos()), Direction.UP, port.getBlockPos(), false));
        game.player.setShiftKeyDown(false);
        var fluids = Capabilities.Fluid.BLOCK.getCapability(port, Direction.UP);
        try (Transaction aborted = Transaction.openRoot()) {
            // Asking for 5000 yields all 2000 in the bank; the abort puts it back.
            assertEquals(2000, fluids.extract(0, FluidResource.of(Fluids.WATER), 5000, aborted));
        }
        try (Transaction transaction = Transaction.openRoot()) {
            // 300 of the 1000 FE is taken in the same transaction as the water below.
            assertEquals(300, Capabilities.Energy.BLOCK.getCapability(port, Direction.UP).extract(300, transaction));
            assertEquals(500, fluids.extract(0, FluidResource.of(Fluids.WATER), 500, transaction));
            transaction.commit();
        }
        // 2000 − 500 leaves 1,500 mB and 1000 − 300 leaves 700 FE; the aborted 2000 is back.
        assertEquals(List.of("Team bank: 1,500 mB of block.minecraft.water, 700 FE", "Server bank: The bank is empty"), run("/eq bank"));
    }
}

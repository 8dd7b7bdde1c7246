/*
 * Places quest ports, links each one to a task of a quest with a link payload, and feeds it
 * through NeoForge's energy capability and Ars Nouveau's source capability, just as pipes would.
 * An energy task caps each insert at max_input, and insert wraps every call in a root transaction
 * so committed and uncommitted inserts can be compared. Progress is then read through state. A
 * port beyond linking range takes nothing.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import dev.pellatec.embersquesting.net.C2SLinkPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Energy and resources piped into a placed, linked quest port, through the capabilities pipes use. */
class PortTaskTest extends TaskTest {
    /**
     * Registering a mod container under the ars_nouveau id makes the mod list report the mod, so
     * the ars_nouveau:source resource task is accepted.
     */
    @BeforeAll
    static void up() throws Exception {
        // Ars Nouveau installed, for its source.
        ModList.get().add(new ModContainer(new ModInfo("ars_nouveau", "Ars Nouveau", new ModFileInfo("1", new ModFile(List.of(Path.of(".")))))));
        // The energy task needs 1000 but takes at most 400 per insert; the source task needs 500.
        quests("power", "\"tasks\": [{\"type\": \"energy\", \"amount\": 1000, \"max_input\": 400}]",
                "source", "\"tasks\": [{\"type\": \"resource\", \"resource\": \"ars_nouveau:source\", \"amount\": 500}]");
    }

    /** Places a port as the port item does, then links it as the link picker does. */
    static void port(BlockPos pos, String quest) {
        port(pos);
        // Links to task 0 of the quest under the chapter prefix "t/".
        NetworkHelper.getInstance().sendToServer(new C2SLinkPayload(pos, "t/" + quest, 0));
    }

    /**
     * Returns how much the handler accepted; without a commit, closing the root transaction aborts
     * it and progress stays as it was.
     */
    static int insert(EnergyHandler energy, int amount, boolean commit) {
        try (Transaction transaction = Transaction.openRoot()) {
            int inserted = energy.insert(amount, transaction);
            if (commit) transaction.commit();
            return inserted;
        }
    }

    @Test
    void energyFillsTheLinkedTaskOnCommit() {
        game.player.setPos(0, 64, 0);
        BlockPos pos = new BlockPos(2, 64, 0);
        port(pos, "power");
        EnergyHandler energy = Capabilities.Energy.BLOCK.getCapability(game.player.level().getBlockEntity(pos), Direction.UP);
        // 600 is offered, but max_input limits the accepted amount to 400.
        assertEquals(400, insert(energy, 600, true));
        // Still reports 400, but the abort leaves progress at 400, not 800.
        assertEquals(400, insert(energy, 600, false));
        assertEquals("power IN_PROGRESS [400]", state("power"));
        // Committing here brings progress to 800.
        insert(energy, 400, true);
        // Only 200 of the 1000 remain, so that is all it takes.
        assertEquals(200, insert(energy, 400, true));
        // The task is full, so it accepts nothing.
        assertEquals(0, insert(energy, 400, true));
        assertEquals("power COMPLETED [1000]", state("power"));
    }

    @Test
    void sourceFillsTheLinkedResourceTask() {
        game.player.setPos(0, 64, 0);
        // far is 20 blocks from the player, beyond linking reach.
        BlockPos pos = new BlockPos(-2, 64, 0), far = new BlockPos(20, 64, 0);
        // Too far from the player to link.
        port(far, "source");
        port(pos, "source");
        var source = CapabilityRegistry.SOURCE_CAPABILITY.getCapability(game.player.level().getBlockEntity(pos), Direction.UP);
        // The unlinked far port accepts no source.
        assertEquals(0, CapabilityRegistry.SOURCE_CAPABILITY.getCapability(game.player.level().getBlockEntity(far), Direction.UP).receiveSource(300, false));
        // With nothing simulated, the 300 is taken, leaving 200 of the 500.
        assertEquals(300, source.receiveSource(300, false));
        assertEquals("source IN_PROGRESS [300]", state("source"));
        // Only the 200 still needed is taken, which completes the task.
        assertEquals(200, source.receiveSource(300, false));
        assertEquals("source COMPLETED [500]", state("source"));
    }
}

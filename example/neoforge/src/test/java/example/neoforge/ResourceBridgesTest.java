/*
 * Checks that quest ports act as Botania mana receivers and Mekanism chemical handlers, found
 * through the same capability ids those mods query. Before the game starts, hydrogen is registered
 * in Mekanism's chemical registry. One quest takes mana, one takes hydrogen and one rewards
 * hydrogen into the bank. A port is linked to a task by sending a C2SLinkPayload from the client.
 * Filling a port then advances the linked task, and a port switched by a sneaking use draws from
 * the bank.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.net.C2SLinkPayload;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import vazkii.botania.api.mana.ManaReceiver;

/** Botania's mana and Mekanism's chemicals piped into and out of quest ports, through the capabilities those mods look up. */
class ResourceBridgesTest extends GameTest {
    /**
     * The same id serves for registration, for the quest JSON variant and for the registry lookup
     * in the chemical test.
     */
    static final Identifier HYDROGEN = Identifier.fromNamespaceAndPath("mekanism", "hydrogen");

    @BeforeAll
    static void up() throws Exception {
        // Mekanism registers its chemicals before the game starts.
        Registry.register(MekanismAPI.CHEMICAL_REGISTRY, HYDROGEN, new Chemical());
        // The list names the mods botania and mekanism for this run, ahead of the example files.
        start(List.of("botania", "mekanism"), EXAMPLE, "config/embersquesting/chapters/br/chapter.json", "{\"title\": \"Bridges\"}",
                "config/embersquesting/chapters/br/mana.json", "{\"title\": \"Mana\", \"tasks\": [{\"type\": \"resource\", "
                        + "\"resource\": \"botania:mana\", \"amount\": 500}]}",
                "config/embersquesting/chapters/br/gas.json", "{\"title\": \"Gas\", \"tasks\": [{\"type\": \"resource\", "
                        + "\"resource\": \"mekanism:chemical\", \"variant\": \"mekanism:hydrogen\", \"amount\": 500}]}",
                "config/embersquesting/chapters/br/tank.json", "{\"title\": \"Tank\", \"tasks\": [{\"type\": \"checkmark\"}], \"rewards\": "
                        + "[{\"type\": \"resource\", \"resource\": \"mekanism:chemical\", \"variant\": \"mekanism:hydrogen\", \"amount\": 800}]}");
    }

    static String state(String quest) {
        // First dump line for the quest. The trailing space keeps an id from matching a longer one
        // that shares its prefix.
        return run("/eq dump").stream().filter(line -> line.startsWith(quest + " ")).findFirst().orElseThrow();
    }

    @Test
    void manaFromASpreaderFillsTheLinkedTask() {
        BlockEntity port = port(new BlockPos(2, 1, 0));
        // Links the port at this position to task 0 of br/mana. The capability lookups that follow
        // go through this link.
        ClientPacketDistributor.sendToServer(new C2SLinkPayload(port.getBlockPos(), "br/mana", 0));
        // Creates the capability under ManaReceiver.ID, the id Botania looks up, so the query
        // reaches whatever the port registered for mana.
        ManaReceiver pool = BlockCapability.create(ManaReceiver.ID, ManaReceiver.class, Direction.class).getCapability(port, Direction.UP);
        assertTrue(pool.canReceiveManaFromBursts());
        pool.receiveMana(300);
        assertEquals("br/mana IN_PROGRESS [300]", state("br/mana"));
        // 300 + 300 would be 600, but the task needs 500, so progress stops at 500 and the quest
        // completes. After that the port no longer accepts bursts.
        pool.receiveMana(300);
        assertEquals("br/mana COMPLETED [500]", state("br/mana"));
        assertFalse(pool.canReceiveManaFromBursts(), "full once the task is done");
    }

    static IChemicalHandler tank(BlockEntity port) {
        // Looks up Mekanism's chemical handler by its id on the port's top face.
        return BlockCapability.createSided(Identifier.fromNamespaceAndPath("mekanism", "chemical_handler"), IChemicalHandler.class)
                .getCapability(port, Direction.UP);
    }

    @Test
    void chemicalsGoIntoTheLinkedTaskAndComeOutOfTheBank() {
        var hydrogen = MekanismAPI.CHEMICAL_REGISTRY.get(HYDROGEN).orElseThrow();
        BlockEntity in = port(new BlockPos(-2, 1, 0));
        ClientPacketDistributor.sendToServer(new C2SLinkPayload(in.getBlockPos(), "br/gas", 0));
        // The task needs only 500 of the 600 offered, so 100 come back as the leftover stack.
        ChemicalStack left = tank(in).insertChemical(0, new ChemicalStack(hydrogen, 600), Action.EXECUTE);
        assertEquals(100, left.getAmount());
        assertEquals("br/gas COMPLETED [500]", state("br/gas"));

        run("/eq complete br/tank");
        run("/eq claim br/tank");
        BlockEntity out = port(new BlockPos(0, 1, -2));
        // Sneaking while using the empty-handed port switches it to the output side. Sneaking is
        // turned off again afterwards so later interactions are unaffected.
        game.player.setShiftKeyDown(true);
        out.getBlockState().useWithoutItem(game.server.overworld(), game.player,
                new BlockHitResult(Vec3.atCenterOf(out.getBlockPos()), Direction.UP, out.getBlockPos(), false));
        game.player.setShiftKeyDown(false);
        // Claiming br/tank put 800 hydrogen in the bank, and the port shows that amount.
        // Extracting 300 leaves 500, as the /eq bank reply confirms.
        assertEquals(800, tank(out).getChemicalInTank(0).getAmount());
        assertEquals(300, tank(out).extractChemical(0, 300, Action.EXECUTE).getAmount());
        assertEquals(List.of("Team bank: 500 mB of Hydrogen", "Server bank: The bank is empty"), run("/eq bank"));
    }
}

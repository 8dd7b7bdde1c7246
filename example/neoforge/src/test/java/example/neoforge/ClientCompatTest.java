/*
 * Loads the game with the AE2, Create and text API mods and checks how the quest client works with
 * them. Machines from those mods are placed in a world view's level with their hooks run, and a
 * quest description is checked for effect tags it keeps for the text API. Each machine is
 * registered in the block and block-entity registries under the other mod's id, then placed at its
 * own position in a fresh view.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import appeng.blockentity.storage.DriveBlockEntity;

import com.simibubi.create.content.logistics.depot.DepotBehaviour;
import com.simibubi.create.content.logistics.depot.DepotBlockEntity;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.world.WorldMachines;
import dev.pellatec.embersquesting.client.world.WorldView;
import dev.pellatec.embersquesting.quest.text.Span;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Other mods the client works with when they are loaded: AE2 and Create machines in world views, Ember's Text API's text effects. */
class ClientCompatTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(List.of("ae2", "create", "emberstextapi"), EXAMPLE,
                "config/embersquesting/chapters/fx/chapter.json", "{\"title\": \"Effects\"}",
                "config/embersquesting/chapters/fx/boo.json", "{\"title\": \"Boo\", \"description\": [\"<shake>Boo!</shake> said the <b>ghost</b>\"]}");
    }

    interface Entity {
        /**
         * Matches block entity constructors that take the type, position and state, such as
         * DriveBlockEntity::new.
         */
        BlockEntity make(BlockEntityType<?> type, BlockPos pos, BlockState state);
    }

    /** Another mod's machine block with its block entity, registered as that mod registers it. */
    static Block machine(String id, Entity entity) {
        // The block's id is set in its properties before construction from this key, as the block
        // registry expects.
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.parse(id));
        // The array exists because the type is registered after the block that uses it, while
        // Machine and the type's factory both need it. A one-element array is effectively final
        // for the inner class and the lambda, yet can be filled in later.
        BlockEntityType<?>[] type = new BlockEntityType<?>[1];
        final class Machine extends Block implements EntityBlock {
            Machine() {
                super(BlockBehaviour.Properties.of().setId(key));
            }

            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                // Reads type[0] when the entity is made, by which time the type has been
                // registered below.
                return entity.make(type[0], pos, state);
            }
        }
        // The block is registered first because the block entity type is built from it.
        Block block = Registry.register(BuiltInRegistries.BLOCK, key, new Machine());
        type[0] = Registry.register(BuiltInRegistries.BLOCK_ENTITY_TYPE, id, new BlockEntityType<>((pos, state) -> entity.make(type[0], pos, state), block));
        return block;
    }

    /** A world view's level with the machine placed in it, its mod's hooks run as the view starts. */
    static WorldView.Diorama view(Block machine, BlockPos pos) {
        WorldView.Diorama world = new WorldView.Diorama();
        // Flag 3 is the vanilla mix of a block update and a client update.
        world.setBlock(pos, machine.defaultBlockState(), 3);
        WorldMachines.State machines = new WorldMachines.State();
        // Marks the machine at pos as placed before start, so start has a machine there to run the
        // mod's hooks on.
        machines.placed(pos, true);
        WorldMachines.start(world, machines);
        return world;
    }

    @Test
    void ae2DrivesInAWorldViewShowPoweredCells() {
        BlockPos pos = new BlockPos(0, 64, 0);
        // The drive's visual tag is what the view draws from. It should report the drive online
        // with a cell in slot 3.
        CompoundTag visual = ((DriveBlockEntity) view(machine("ae2:drive", DriveBlockEntity::new), pos).getBlockEntity(pos)).visual;
        assertTrue(visual.getBooleanOr("online", false), visual.toString());
        assertTrue(visual.contains("cell3"), visual.toString());
    }

    @Test
    void createDepotsInAWorldViewHoldAnItemAndCycleItWhenUsed() {
        // This depot's place picks the iron ingot, the one of its items that exists without Create's own.
        BlockPos pos = new BlockPos(0, 64, 1);
        WorldView.Diorama world = view(machine("create:depot", DepotBlockEntity::new), pos);
        DepotBehaviour depot = ((DepotBlockEntity) world.getBlockEntity(pos)).getBehaviour(DepotBehaviour.TYPE);
        // The depot's held item is expected to be the iron ingot.
        assertEquals(Items.IRON_INGOT, depot.getHeldItemStack().getItem());
        assertTrue(WorldMachines.usable(world, pos));
        // Using the depot is expected to play its plop sound, which is taken as the last sound the
        // client's sound manager played.
        assertTrue(WorldMachines.use(world, pos));
        assertEquals("create:depot_plop", game.mc.getSoundManager().played.getLast().getLocation().toString());
    }

    @Test
    void tagsTheMarkupDoesNotKnowAreLeftForTheTextApi() {
        // Without the text API the effect's tags would be dropped and only its text kept.
        var text = Description.rich(ClientQuests.book().quest("fx/boo").description(), game.mc.level.registryAccess())
                .getFirst().left().orElseThrow();
        // The shake tags stay in the span text for the text API. The b tag is handled by the
        // markup, so it leaves only "ghost" in its own span.
        assertEquals(List.of("<shake>Boo!</shake>", " said the ", "ghost"), text.spans().stream().map(Span::text).toList());
    }
}

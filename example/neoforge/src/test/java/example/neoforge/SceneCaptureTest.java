package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.authlib.GameProfile;

import dev.pellatec.embersquesting.client.SceneGrab;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The scene wand and /eq scene capture: the wand used on blocks and in the air as the game calls it, on
 * the server and on the client, and the capture saved into the pack and handed to the client.
 */
// The client takes one capture per 5 s, so the one whose client side is checked runs first.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SceneCaptureTest extends GameTest {
    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE);
    }

    /**
     * The wand in hand used on a block as the game does, on the client and then on the server; queued for
     * the next tick (the server runs its side in the same thread here) so ticks() returns what it printed.
     */
    static void useOn(ItemStack wand, BlockPos pos) {
        // Runs the client first, then the server. Both calls are queued on the client thread, so
        // one tick runs both sides.
        for (Player player : List.of(game.mc.player, game.player)) {
            game.mc.schedule(() -> wand.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))));
        }
    }

    /** The wand used in the air, sneaking or not, likewise. */
    static void use(ItemStack wand, boolean sneaking) {
        for (Player player : List.of(game.mc.player, game.player)) {
            game.mc.schedule(() -> {
                // The sneak flag is reset after the use so later uses and tests see a standing
                // player.
                player.setShiftKeyDown(sneaking);
                wand.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
                player.setShiftKeyDown(false);
            });
        }
    }

    static CompoundTag saved(String name) throws Exception {
        // Capture writes here, under the pack's structures folder, named after the scene.
        return NbtIo.readCompressed(folder.resolve("config/embersquesting/pack/assets/eqpack/structures/" + name + ".nbt"),
                NbtAccounter.unlimitedHeap());
    }

    @Test
    @Order(1)
    void wandMarksTwoCornersAndCaptureSavesThemWithEntities() throws Exception {
        // The wand lands in the main hand, which the next line reads.
        assertEquals(List.of("Gave a scene wand to Player", "Inventory: 1 embersquesting:scene_wand"), run("/eq scene give"));
        ItemStack wand = game.player.getMainHandItem();
        var level = game.player.level();
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(new BlockPos(10, 64, 10), Blocks.STONE.defaultBlockState(), 3);
        level.setBlock(new BlockPos(11, 65, 10), Blocks.OAK_PLANKS.defaultBlockState(), 3);
        var pig = EntityTypes.PIG.create(level, EntitySpawnReason.COMMAND);
        pig.setPos(11.5, 64, 10.5);
        level.addFreshEntity(pig);

        assertEquals(List.of("Mark two corners with the scene wand first"), run("/eq scene capture tower"));
        useOn(wand, new BlockPos(10, 64, 10));
        assertEquals(List.of("Corner set"), ticks(1));
        useOn(wand, new BlockPos(11, 65, 10));
        // Corners are inclusive: x 10..11 and y 64..65 give 2x2, with z 10 giving 1.
        assertEquals(List.of("Selection 2x2x1"), ticks(1));
        // The max corner is (11, 65, 10), the higher of the two marked points on each axis.
        assertEquals(new BlockPos(11, 65, 10), SceneGrab.box().orElseThrow().max(), "the client mirrors the corners");

        Path file = folder.toAbsolutePath().resolve("config/embersquesting/pack/assets/eqpack/structures/tower.nbt");
        // The server's save line comes first, then the line the client prints on receiving the
        // capture.
        assertEquals(List.of("Saved scene tower (2x2x1) to " + file, "Captured tower (2x2x1) Insert scene"),
                run("/eq scene capture tower true"));
        CompoundTag nbt = saved("tower");
        assertEquals("[2,2,1]", nbt.get("size").toString());
        assertEquals("[{Name:\"minecraft:stone\"},{Name:\"minecraft:oak_planks\"}]", nbt.get("palette").toString());
        // Positions are relative to the low corner. Stone at (10, 64, 10) becomes [0,0,0], and
        // planks at (11, 65, 10) become [1,1,0].
        assertEquals("[{pos:[0,0,0],state:0},{pos:[1,1,0],state:1}]", nbt.get("blocks").toString());
        // The pig inside the box is saved under entities[0].nbt.
        assertEquals("minecraft:pig", nbt.getListOrEmpty("entities").getCompoundOrEmpty(0).getCompoundOrEmpty("nbt").getStringOr("id", ""));

        // Sneak-use in the air clears the selection on both sides; a plain use does nothing.
        use(wand, false);
        assertEquals(List.of(), ticks(1));
        assertTrue(SceneGrab.box().isPresent());
        use(wand, true);
        assertEquals(List.of("Selection cleared"), ticks(1));
        assertTrue(SceneGrab.box().isEmpty());
        // Capture refuses again, so the server side lost its corners too.
        assertEquals(List.of("Mark two corners with the scene wand first"), run("/eq scene capture tower"));
    }

    @Test
    @Order(2)
    void captureRefusesNonOperatorsBadNamesAndOversizedSelectionsAndHereFillsFromTheLookedAtBlock() throws Exception {
        // Reuses the wand left in hand by the first test, or gives a new one when the hand is
        // empty.
        ItemStack wand = game.player.getMainHandItem().isEmpty() ? wand() : game.player.getMainHandItem();
        useOn(wand, new BlockPos(0, 70, 0));
        useOn(wand, new BlockPos(48, 70, 0));
        // Both uses run in one tick, so both lines arrive together. Corners at x 0 and 48 span 49
        // blocks, one over the 48 limit.
        assertEquals(List.of("Corner set", "Selection 49x1x1 is larger than 48 a side"), ticks(1));
        assertEquals(List.of("Selection 49x1x1 is larger than 48 a side"), run("/eq scene capture long"));
        assertEquals(List.of("Not a valid scene name: Long"), run("/eq scene capture Long"));
        // Without operator rights the capture branch does not parse at all.
        assertEquals(List.of("Incorrect argument for command", "eq scene capture long<--[HERE]"),
                runAs(PermissionLevel.ALL, "/eq scene capture long"));

        // A row of 50 blocks, looked at on its west end from the north: the flood stops at 48.
        var level = game.player.level();
        // Stone along x 0..49 at y 80.
        for (int x = 0; x < 50; x++) level.setBlock(new BlockPos(x, 80, 0), Blocks.STONE.defaultBlockState(), 3);
        // Yaw 0 faces south (+z), and a pitch of 20 looks slightly down, onto the row's west end
        // at z 0.
        game.player.snapTo(0.5, 80, -3.5, 0, 20);
        Path file = folder.toAbsolutePath().resolve("config/embersquesting/pack/assets/eqpack/structures/row.nbt");
        // The client's own line may follow, once its cooldown after the first test has passed.
        assertEquals(List.of("Selection 48x1x1 cut to 48 blocks a side", "Saved scene row (48x1x1) to " + file),
                run("/eq scene capture row here").subList(0, 2));
        assertEquals("[48,1,1]", saved("row").get("size").toString());

        // Yaw 180 faces north, away from the row, onto nothing.
        game.player.snapTo(0.5, 80, -3.5, 180, 0);
        assertEquals(List.of("No block within 32 blocks"), run("/eq scene capture row here"));
    }

    @Test
    @Order(3)
    void theWandDoesNothingForAPlayerWithoutRights() {
        ItemStack wand = wand();
        var box = SceneGrab.box();
        // A fresh profile with no operator rights.
        ServerPlayer visitor = new ServerPlayer(game.server, game.server.overworld(), new GameProfile(UUID.randomUUID(), "Visitor"));
        LocalPlayer local = game.mc.player;
        var rights = local.permissions();
        // The client is lowered as well, so neither side may mark; the old rights are restored at
        // the end for later tests.
        local.setPermissions(LevelBasedPermissionSet.forLevel(PermissionLevel.ALL));
        BlockPos pos = new BlockPos(3, 64, 3);
        for (Player player : List.of(local, visitor)) {
            game.mc.schedule(() -> wand.getItem().useOn(new UseOnContext(player.level(), player, InteractionHand.MAIN_HAND,
                    new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false))));
        }
        // One refusal line in all across both sides.
        assertEquals(List.of("You may not use the scene wand"), ticks(1));
        assertEquals(box, SceneGrab.box(), "the client marks nothing either");
        local.setPermissions(rights);
    }

    private static ItemStack wand() {
        run("/eq scene give");
        return game.player.getMainHandItem();
    }
}

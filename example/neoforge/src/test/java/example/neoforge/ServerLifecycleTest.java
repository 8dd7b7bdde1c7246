/*
 * Posts NeoForge server events by hand against the test server and checks the effects through /eq
 * dump, /eq validate, messages sent to players and the client's copy of the book. up() writes a
 * world file that is cut short, a chapter in an unknown world, a chapter in the plains world with
 * a hidden quest and a bone-meal task. The tests cover a data-pack reload and its sync, which
 * checks the quests against the server and warns gamemasters, login warnings, the editor mode lost
 * on logout, and a stop that drops the book and any uses still waiting.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.net.C2SEditorModePayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The server's life as NeoForge runs it: a data-pack reload and its sync, logins and logouts, the server's stop. */
class ServerLifecycleTest extends GameTest {
    static final String CHAPTERS = "config/embersquesting/chapters/";

    @BeforeAll
    static void up() throws Exception {
        // torn.json ends right after its name key, so reading it fails with the end-of-input error
        // the first test expects.
        start(EXAMPLE, "config/embersquesting/pack/assets/eq/eq_worlds/torn.json", "{\"name\": ",
                CHAPTERS + "wild/chapter.json", "{\"title\": \"Wild\", \"world\": \"nowhere\"}",
                CHAPTERS + "meadow/chapter.json", "{\"title\": \"Meadow\", \"world\": \"plains\"}",
                CHAPTERS + "meadow/secret.json", "{\"title\": \"Secret\", \"visibility\": \"hidden\", \"deps\": {\"all\": [\"basics/first_steps\"]}}",
                CHAPTERS + "meadow/grow.json", "{\"title\": \"Grow\", \"tasks\": [{\"type\": \"use_on_block\", "
                        + "\"item\": \"minecraft:bone_meal\", \"block\": \"minecraft:grass_block\"}]}");
    }

    static String warning(int problems) {
        return "The quests have " + problems + " problems, see /eq validate";
    }

    /** The client's world definitions reach the server's checks: a chapter in an unknown world, a world file unread. */
    @Test
    void validateReportsWhatTheClientsWorldsDoNotKnowOrCouldNotRead() {
        // Only lines mentioning a world are kept; both problems come from world definitions held
        // on the client side.
        assertEquals(List.of("config/embersquesting/chapters/wild/chapter.json: Unknown world nowhere, "
                        + "use a world id from assets/<namespace>/eq_worlds, a block id, or leave it empty",
                        "eq:eq_worlds/torn.json: Could not read world: java.io.EOFException: End of input at line 1 column 10 path $.name"),
                run("/eq validate").stream().filter(line -> line.contains("world")).toList());
    }

    @Test
    void dataPackReloadLoadsThePacksQuestsAndItsSyncChecksThemAndWarns() throws Exception {
        // The data pack adds a chapter with a location task in a dimension the server does not
        // have.
        Path chapter = Files.createDirectories(folder.resolve("world/datapacks/extra/data/extra/embersquesting/chapters/found"));
        Files.writeString(chapter.resolve("chapter.json"), "{\"title\": \"Found\"}");
        Files.writeString(chapter.resolve("moon.json"), "{\"title\": \"Moon\", \"tasks\": [{\"type\": \"location\", \"dimension\": \"minecraft:moon\"}]}");

        // /reload: the server reads its packs again and runs the reload listeners mods added for it.
        game.server.reloadResources();
        // Posting the event collects the reload listeners that mods registered; each one is then
        // run against the server's reloaded resource manager.
        NeoForge.EVENT_BUS.post(new AddServerReloadListenersEvent()).getListeners().values()
                .forEach(listener -> listener.reload(game.server.getResourceManager()));
        assertTrue(run("/eq dump").contains("found/moon AVAILABLE"));
        // The reload alone loads the moon quest without flagging its dimension; the check against
        // the server comes with the sync below.
        assertEquals(List.of(), run("/eq validate").stream().filter(line -> line.contains("minecraft:moon")).toList());

        // Then the data goes to every player: the quests are checked against the server, and gamemasters warned.
        var keeper = join(player("Keeper", PermissionLevel.GAMEMASTERS));
        // With a null player the sync covers everyone on the player list.
        var sync = new OnDatapackSyncEvent(game.server.getPlayerList(), null);
        // Three problems is the two world problems plus the unknown moon dimension; one warning
        // arrives for each of the two players on the list.
        assertEquals(List.of(warning(3), warning(3)), told(() -> NeoForge.EVENT_BUS.post(sync)));
        leave(keeper);
        // The event hands back the built-in recipe type registry itself.
        assertSame(BuiltInRegistries.RECIPE_TYPE, sync.getRecipeTypes());
        // After the sync, validate reports the unknown dimension exactly once.
        assertEquals(1, run("/eq validate").stream().filter(line -> line.contains("Unknown dimension minecraft:moon")).count());
    }

    @Test
    void loginWarnsGamemastersOnly() {
        var guest = player("Guest", PermissionLevel.ALL);
        var warden = player("Warden", PermissionLevel.GAMEMASTERS);
        assertEquals(List.of(), told(() -> join(guest)));
        // Only the gamemaster gets the warning; the guest logs in without one.
        assertEquals(1, told(() -> join(warden)).stream().filter(line -> line.startsWith("The quests have ")).count());
        leave(guest);
        leave(warden);
    }

    @Test
    void logoutForgetsTheEditor() {
        // Editor mode makes the server send the full book, including the hidden meadow/secret
        // quest.
        NetworkHelper.getInstance().sendToServer(new C2SEditorModePayload(true));
        ticks(1);
        assertTrue(ClientQuests.book().quests().containsKey("meadow/secret"));
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(game.player));
        // Logging out and in again clears editor mode, so the book that gets resent leaves the
        // hidden quest out.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(game.player));
        ticks(1);
        assertFalse(ClientQuests.book().quests().containsKey("meadow/secret"));
    }

    @Test
    void serverStopDropsTheBookAndUsesNotYetCounted() {
        BlockPos grass = new BlockPos(3, 64, 3);
        game.player.level().setBlock(grass, Blocks.GRASS_BLOCK.defaultBlockState(), 3);
        game.player.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.BONE_MEAL));
        // A use waits for the server tick; the server stops first, and the next one starts in the same game.
        NeoForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(game.player, InteractionHand.MAIN_HAND, grass));
        // The hand is emptied so nothing is still held when the server starts again.
        game.player.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(game.server));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(game.server));
        // The use posted before the stop is never counted, so the task is still open.
        assertTrue(run("/eq dump").contains("meadow/grow AVAILABLE"));

        NeoForge.EVENT_BUS.post(new ServerStoppedEvent(game.server));
        // While stopped, the dump holds only the owners line and an empty stage list.
        assertEquals(List.of(OWNERS, "stages []"), run("/eq dump"));
        NeoForge.EVENT_BUS.post(new ServerStartedEvent(game.server));
        // A new start loads the quests again from config.
        assertTrue(run("/eq dump").contains("meadow/grow AVAILABLE"));
    }
}

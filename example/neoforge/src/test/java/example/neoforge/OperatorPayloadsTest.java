/*
 * Sends client-to-server payloads as though from two extra joined players and from the host's own
 * client, then checks whether the server acted on them. deliver runs the server's receiving side
 * with a chosen sender, while quests and items read a player's state back for the assertions. In
 * each test the lower-level sender goes first and nothing changes, then the higher-level sender
 * gets the change.
 */
package example.neoforge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import dev.pellatec.embersquesting.block.QuestLink;
import dev.pellatec.embersquesting.block.QuestPortEntity;
import dev.pellatec.embersquesting.net.C2SGiveItemPayload;
import dev.pellatec.embersquesting.net.C2SLinkPayload;
import dev.pellatec.embersquesting.net.C2SOutputPayload;
import dev.pellatec.embersquesting.net.C2SProgressPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * What players' clients ask of the server that needs rights: progress from the editor's menus, items from its
 * item menu, quest block settings. Helper is opped at level 2, Guest at level 1.
 */
class OperatorPayloadsTest extends GameTest {
    static final String DIR = "config/embersquesting/chapters/adm/";
    /**
     * Joined once in up and shared by every test in the class, so their progress and inventories
     * carry over between tests.
     */
    static ServerPlayer helper;
    static ServerPlayer guest;

    @BeforeAll
    static void up() throws Exception {
        start(EXAMPLE, DIR + "chapter.json", "{\"title\": \"Admin\"}",
                DIR + "one.json", "{\"title\": \"One\", \"tasks\": [{\"type\": \"checkmark\"}]}",
                DIR + "two.json", "{\"title\": \"Two\", \"tasks\": [{\"type\": \"checkmark\"}]}");
        helper = join(player("Helper", PermissionLevel.GAMEMASTERS));
        guest = join(player("Guest", PermissionLevel.MODERATORS));
    }

    /** A payload from another player's client, as the server receives it. */
    static void deliver(ServerPlayer sender, CustomPacketPayload payload) {
        // Runs the server's incoming path with the given sender, so the permission checks see that
        // player rather than the host.
        NetworkRegistry.TO_SERVER.send(payload, sender, sender.registryAccess());
    }

    static List<String> quests(String player) {
        // Keeps one dump line, with its state, for each quest of the adm chapter.
        return run("/eq dump " + player).stream().filter(line -> line.startsWith("adm/")).toList();
    }

    static List<String> items(ServerPlayer player) {
        // Lists each non-empty stack as its count and item id; equipment slots are not included.
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> !s.isEmpty())
                .map(s -> s.getCount() + " " + BuiltInRegistries.ITEM.getKey(s.getItem())).toList();
    }

    @Test
    void editorMenusCompleteAndResetTheSendersProgressFromLevelTwo() {
        // The level 1 sender's request to complete the chapter is ignored, and both quests stay
        // available.
        deliver(guest, new C2SProgressPayload(true, "adm", true));
        assertEquals(List.of("adm/one AVAILABLE", "adm/two AVAILABLE"), quests("Guest"));
        deliver(helper, new C2SProgressPayload(true, "adm", true));
        assertEquals(List.of("adm/one COMPLETED [1]", "adm/two COMPLETED [1]"), quests("Helper"));
        // The menus of the player's own editor: complete the chapter, then reset one quest of it.
        NetworkHelper.getInstance().sendToServer(new C2SProgressPayload(true, "adm", true));
        NetworkHelper.getInstance().sendToServer(new C2SProgressPayload(false, "adm/one", false));
        // The reset reached only the host's progress; Helper's completions are untouched, so each
        // payload acts on its own sender.
        assertEquals(List.of("adm/one AVAILABLE", "adm/two COMPLETED [1]"), quests("Player"));
        assertEquals(List.of("adm/one COMPLETED [1]", "adm/two COMPLETED [1]"), quests("Helper"));
    }

    @Test
    void giveItemHandsOneOfTheStackToLevelTwoOnly() {
        deliver(guest, new C2SGiveItemPayload(new ItemStack(Items.APPLE, 64)));
        // The same 64-apple stack is sent both times, and the level 2 sender receives one apple,
        // not the whole stack.
        deliver(helper, new C2SGiveItemPayload(new ItemStack(Items.APPLE, 64)));
        assertEquals(List.of(), items(guest));
        assertEquals(List.of("1 minecraft:apple"), items(helper));
    }

    @Test
    void onlyThePlacerOrALevelTwoOperatorConfiguresAQuestPort() {
        BlockPos pos = new BlockPos(2, 1, 2);
        var port = (QuestPortEntity) port(pos);

        // Guest neither placed the port nor has level 2, so the link is ignored.
        deliver(guest, new C2SLinkPayload(pos, "adm/one", 0));
        assertNull(port.link());
        deliver(helper, new C2SLinkPayload(pos, "adm/one", 0));
        assertEquals(new QuestLink("adm/one", 0), port.link());

        // The placer turns it into an output; what it gives is then theirs and level 2's to choose.
        game.player.setShiftKeyDown(true);
        port.getBlockState().useWithoutItem(game.server.overworld(), game.player, new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
        // Shift is released right after the use, so the host player is not left sneaking for later
        // actions.
        game.player.setShiftKeyDown(false);
        deliver(guest, new C2SOutputPayload(pos, "energy"));
        // The output choice stays empty until an allowed sender sets it.
        assertEquals("", port.choice());
        deliver(helper, new C2SOutputPayload(pos, "energy"));
        assertEquals("energy", port.choice());
    }
}

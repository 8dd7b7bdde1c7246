package example.neoforge;

import com.mojang.authlib.GameProfile;

import dev.pellatec.embersquesting.neoforge.NeoForgeBlocks;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.LevelBasedPermissionSet;
import net.minecraft.server.permissions.PermissionLevel;
import net.minecraft.server.players.ServerOpListEntry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.moddiscovery.ModFile;
import net.neoforged.fml.loading.moddiscovery.ModFileInfo;
import net.neoforged.fml.loading.moddiscovery.ModInfo;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

import org.junit.jupiter.api.AfterAll;

/**
 * A test class's one game, started in its own JVM as the host example starts it, on a copy of a game
 * folder; each test types commands into it and acts as the game does, through {@link #game}.
 */
abstract class GameTest {
    /**
     * Resolved against the working directory of the test run.
     */
    static final Path EXAMPLE = Path.of("../game");
    /** The first line of {@code /eq dump}: the player's solo and team ids, and the server's. */
    static final String OWNERS = "owners solo=a01e3843-e521-3998-958a-f459800e4d11 "
            + "team=a01e3843-e521-3998-958a-f459800e4d11 server=00000000-0000-0000-0000-000000000000";
    /**
     * Static, so one game serves every test in a class, and a test sees the state that earlier
     * tests left behind.
     */
    static Path folder;
    static Main game;

    /** Starts on a copy of {@code from}, with files written over it: pairs of a path in the folder and its text. */
    static void start(Path from, String... files) throws Exception {
        start(List.of(), from, files);
    }

    /** As above, with other mods the loader reports as loaded from the start, by id. */
    static void start(List<String> mods, Path from, String... files) throws Exception {
        // Added before the game starts, so anything that checks for loaded mods at start-up
        // already sees them.
        mods.forEach(id -> ModList.get().add(new ModContainer(new ModInfo(id, id, new ModFileInfo("1", new ModFile(List.of()))))));
        folder = copy(from);
        // Even indexes are paths and odd ones are texts, so an odd count throws at the last path.
        // The texts are written after the copy and overwrite copied files.
        for (int i = 0; i < files.length; i += 2) {
            Path file = folder.resolve(files[i]);
            Files.createDirectories(file.getParent());
            Files.writeString(file, files[i + 1]);
        }
        game = Main.start(folder);
    }

    @AfterAll
    static void stop() {
        // Null when start failed before the game was set.
        if (game != null) game.stop();
    }

    /** What an input line printed, as the host's standard input loop runs it. */
    static List<String> run(String line) {
        return game.run(line);
    }

    /** What a command printed when the player runs it with only {@code level}'s rights, as a player opped that far would. */
    static List<String> runAs(PermissionLevel level, String line) {
        // The player's own source with its permission replaced by level's, and its messages caught
        // through told.
        return told(() -> game.server.getCommands().performPrefixedCommand(
                game.player.createCommandSourceStack().withPermission(LevelBasedPermissionSet.forLevel(level)), line));
    }

    /** What the server told players while the action ran, as the game acts outside an input line. */
    static List<String> told(Runnable action) {
        List<String> said = new ArrayList<>();
        // The old hook stays first in the chain and is put back in finally, so a failing action
        // leaves no capture attached.
        Consumer<Component> hook = game.server.messageHook;
        game.server.messageHook = hook.andThen(message -> said.add(message.getString()));
        try {
            action.run();
        } finally {
            game.server.messageHook = hook;
        }
        return said;
    }

    /** Another player of the server, not logged in, opped in its ops list at {@code level} unless that is ALL. */
    static ServerPlayer player(String name, PermissionLevel level) {
        // The offline-mode UUID the server derives from a name.
        var profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        var player = new ServerPlayer(game.server, game.server.overworld(), profile);
        // ALL means the player is not opped at all.
        if (level != PermissionLevel.ALL) {
            game.server.getPlayerList().getOps().add(new ServerOpListEntry(player.nameAndId(), LevelBasedPermissionSet.forLevel(level), false));
        }
        return player;
    }

    /** Logs the player in as the server does. */
    static ServerPlayer join(ServerPlayer player) {
        // The player is placed before the login event, so handlers find them in the player list.
        game.server.getPlayerList().placeNewPlayer(player);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        return player;
    }

    /** Logs the player out as the server does. */
    static void leave(ServerPlayer player) {
        // The logout event goes out before removal, so handlers still find the player in the list.
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedOutEvent(player));
        game.server.getPlayerList().remove(player);
    }

    /** A quest port put down by the player as its block item does. */
    static BlockEntity port(BlockPos pos) {
        BlockState state = NeoForgeBlocks.PORT.get().defaultBlockState();
        game.server.overworld().setBlockAndUpdate(pos, state);
        // setPlacedBy comes after the block is set, so the block entity exists and learns its
        // placer.
        state.getBlock().setPlacedBy(game.server.overworld(), pos, state, game.player, new ItemStack(state.getBlock()));
        return game.server.overworld().getBlockEntity(pos);
    }

    /** How many of the item the player holds. */
    static int count(Item item) {
        return count(game.player, item);
    }

    static int count(ServerPlayer player, Item item) {
        // Counts only non-equipment slots; armour and offhand are left out.
        return player.getInventory().getNonEquipmentItems().stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    /** The lines but the host's inventory line, which lists what other tests gave too. */
    static List<String> said(List<String> lines) {
        return lines.stream().filter(line -> !line.startsWith("Inventory: ")).toList();
    }

    static List<String> ticks(int n) {
        return game.ticks(n);
    }

    /** Writes a structure file into the game folder as /eq scene capture writes it: the i-th block stands at the i-th position. */
    static void structure(String path, BlockPos size, List<String> blocks, BlockPos... positions) throws Exception {
        ListTag palette = new ListTag(), cells = new ListTag();
        // Each block gets its own palette entry, so palette index i is the i-th block. blocks
        // needs at least as many entries as positions.
        for (int i = 0; i < positions.length; i++) {
            CompoundTag state = new CompoundTag();
            state.putString("Name", blocks.get(i));
            palette.add(state);
            CompoundTag cell = new CompoundTag();
            cell.put("pos", ints(positions[i]));
            cell.putInt("state", i);
            cells.add(cell);
        }
        CompoundTag structure = new CompoundTag();
        structure.put("size", ints(size));
        structure.put("palette", palette);
        structure.put("blocks", cells);
        Path file = folder.resolve(path);
        Files.createDirectories(file.getParent());
        // Gzip-compressed NBT, the form structure files are read in.
        NbtIo.writeCompressed(structure, file);
    }

    private static ListTag ints(BlockPos pos) {
        ListTag list = new ListTag();
        for (int value : new int[] {pos.getX(), pos.getY(), pos.getZ()}) list.add(IntTag.valueOf(value));
        return list;
    }

    /** A copy under target/games, left for a look after the run. */
    static Path copy(Path from) throws Exception {
        // A new uniquely named folder each time, never deleted.
        Path to = Files.createTempDirectory(Files.createDirectories(Path.of("target/games")), "game");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.toList()) {
                // Goes through a string so the relative path can resolve across file systems.
                // Files.walk lists a folder before its contents, so parents exist before files are
                // copied in.
                Path copy = to.resolve(from.relativize(file).toString());
                if (Files.isDirectory(file)) Files.createDirectories(copy);
                else Files.copy(file, copy);
            }
        }
        return to;
    }
}

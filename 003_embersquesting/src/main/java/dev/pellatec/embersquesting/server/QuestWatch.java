package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.Constants;
import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;

import org.jetbrains.annotations.Nullable;

/**
 * Watches the quest folders and reloads the quests a second after the files stop changing.
 */
public final class QuestWatch {
    /**
     * Milliseconds the files must stay quiet before a reload is queued; a save that writes several
     * files in a burst becomes one reload.
     */
    static final long DELAY = 1000L;

    /**
     * Only these folders under the base, and book.json in the base itself, count as quest files;
     * anything else in the base is ignored.
     */
    private static final List<String> ROOTS = List.of(
            "chapters", "books", "reward_tables");
    private static final String BOOK_FILE = "book.json";

    /** Everyone playing who ran the command, or the nil UUID for the server console. */
    private static final Set<UUID> watchers = new HashSet<>();
    @Nullable
    private static WatchService service;
    /** Every directory being watched, so a removed folder can be told from a new file. */
    private static final Set<Path> folders = ConcurrentHashMap.newKeySet();

    private QuestWatch() {
    }

    /** True when this player gets the watch messages. The nil UUID is the server console. */
    public static boolean watching(UUID who) {
        return watchers.contains(who);
    }

    /**
     * Keeps letting {@code who} know the files were reloaded. Starts the watch if needed.
     *
     * @return the number of folders now watched.
     */
    public static int start(MinecraftServer server, UUID who) throws IOException {
        if (service == null) {
            Path base = PlatformHelper.getInstance().getConfigDir().resolve("embersquesting");
            WatchService watch = FileSystems.getDefault().newWatchService();
            // Left over from a watch that was closed; the count returned below must only cover
            // this service.
            folders.clear();
            try {
                Files.createDirectories(base);
                register(watch, base, false);
                for (String root : ROOTS) {
                    if (Files.isDirectory(base.resolve(root))) {
                        register(watch, base.resolve(root), true);
                    }
                }
            } catch (IOException e) {
                // A half-registered service would leak its handle, so it is closed before the
                // error goes back to the caller.
                watch.close();
                throw e;
            }
            // Set only once registration succeeded, so a failed start leaves service null and the
            // next start tries again.
            service = watch;
            Thread thread = new Thread(() -> run(server, watch, base), "Embers Questing watch");
            // Daemon so a watch left running never keeps the JVM alive at shutdown.
            thread.setDaemon(true);
            thread.start();
        }
        watchers.add(who);
        return folders.size();
    }

    /** Stops watching. With nobody left to watch, closes the whole watch service. */
    public static void stop(UUID who) {
        watchers.remove(who);
        if (watchers.isEmpty()) {
            stop();
        }
    }

    /** Closes the watch service. Safe to call when nothing is watching. */
    public static void stop() {
        watchers.clear();
        if (service == null) {
            return;
        }
        try {
            service.close();
        } catch (IOException e) {
            Constants.LOGGER.warn("Could not close the quest folder watch: {}", e.getMessage());
        }
        service = null;
    }

    /**
     * Whether reloading is due. Waits out the gap between saves.
     */
    static boolean ready(long last, long now) {
        // A last of 0 means nothing is pending. With last at 5000, a reload is due from now 6000
        // on, not at 5999.
        return last > 0 && now - last >= DELAY;
    }

    /** Whether a reload since then already covers this change. */
    static boolean stale(long newest, long reloaded) {
        // Equal counts as stale: a reload stamped at the same millisecond as the newest change
        // already saw it.
        return reloaded >= newest;
    }

    /** Watches one folder, and with {@code tree} every folder under it too. */
    private static void register(WatchService watch, Path dir, boolean tree) throws IOException {
        List<Path> dirs;
        if (tree) {
            try (Stream<Path> walk = Files.walk(dir)) {
                dirs = walk.filter(Files::isDirectory).toList();
            } catch (UncheckedIOException e) {
                // Files.walk reports errors while walking as unchecked; they are unwrapped so
                // callers handle one IOException.
                throw e.getCause();
            }
        } else {
            dirs = List.of(dir);
        }
        for (Path path : dirs) {
            path.register(watch, StandardWatchEventKinds.ENTRY_CREATE,
                    StandardWatchEventKinds.ENTRY_DELETE, StandardWatchEventKinds.ENTRY_MODIFY);
            folders.add(path);
        }
    }

    private static void run(MinecraftServer server, WatchService watch, Path base) {
        Set<Path> changed = new HashSet<>();
        // 0 means no change is pending; every relevant event moves it to the time of that event,
        // so the quiet second restarts.
        long last = 0;
        try {
            while (true) {
                // A timeout rather than take, so the debounce check below still runs when no
                // events arrive.
                WatchKey key = watch.poll(100, TimeUnit.MILLISECONDS);
                try {
                    if (key != null) {
                        Path dir = (Path) key.watchable();
                        for (WatchEvent<?> event : key.pollEvents()) {
                            // Events were dropped, so which files changed is unknown; the folder
                            // itself is counted and a reload still follows.
                            if (event.kind() == StandardWatchEventKinds.OVERFLOW) {
                                changed.add(dir);
                                last = System.currentTimeMillis();
                                continue;
                            }
                            Path path = dir.resolve((Path) event.context());
                            String name = path.getFileName().toString();
                            boolean created = event.kind() == StandardWatchEventKinds.ENTRY_CREATE
                                    && Files.isDirectory(path);
                            // In the base only the root folders matter. Below it, a new directory,
                            // or the removal of one that was watched, counts; folders.remove is
                            // what tells a deleted folder from a deleted file.
                            boolean folder = dir.equals(base)
                                    ? ROOTS.contains(name)
                                    : created || (event.kind() == StandardWatchEventKinds.ENTRY_DELETE
                                    && folders.remove(path));
                            // Quest files are the book file in the base and any .json file below
                            // it.
                            boolean quest = dir.equals(base)
                                    ? name.equals(BOOK_FILE)
                                    : name.endsWith(".json");
                            if (!folder && !quest) {
                                continue;
                            }
                            // A new folder gets watched too, along with everything already in it.
                            if (folder && created) {
                                try {
                                    register(watch, path, true);
                                } catch (IOException e) {
                                    Constants.LOGGER.warn("Could not watch {}: {}", path, e.getMessage());
                                }
                            }
                            changed.add(path);
                            last = System.currentTimeMillis();
                        }
                        // Without the reset the key is never signalled again and this folder goes
                        // quiet for good.
                        key.reset();
                    }
                    if (ready(last, System.currentTimeMillis())) {
                        // Copied out before clearing, since the reload runs later on the server
                        // thread while this thread keeps collecting.
                        int count = changed.size();
                        long newest = last;
                        changed.clear();
                        last = 0;
                        // The heavy reload happens on the server thread; this thread only watches.
                        server.execute(() -> reload(server, watch, count, newest));
                    }
                } catch (ClosedWatchServiceException e) {
                    // Rethrown past the catch below so the outer handler ends the loop instead of
                    // logging forever.
                    throw e;
                } catch (RuntimeException e) {
                    Constants.LOGGER.error("Quest folder watch could not handle a change", e);
                    // A failed batch is dropped rather than retried, so one bad change can't loop
                    // on errors.
                    changed.clear();
                    last = 0;
                    if (key != null) {
                        key.reset();
                    }
                }
            }
        } catch (InterruptedException | ClosedWatchServiceException expected) {
            // The watch ended.
        }
    }

    private static void reload(MinecraftServer server, WatchService watch, int changed, long newest) {
        // Nobody watching anymore, or a reload since already covered these changes.
        if (service != watch || stale(newest, ServerQuests.reloaded())) {
            return;
        }
        MutableComponent message;
        try {
            QuestBook book = ServerQuests.reload(server, server.getResourceManager());
            message = Component.translatable("embersquesting.watch.reloaded", changed,
                    ServerQuests.summary(book));
            if (!book.problems().isEmpty()) {
                message.withStyle(ChatFormatting.RED);
            }
        } catch (RuntimeException e) {
            Constants.LOGGER.error("Could not reload quest files", e);
            // String.valueOf keeps a null exception message from reaching the message arguments.
            message = Component.translatable("embersquesting.watch.failed", String.valueOf(e.getMessage()))
                    .withStyle(ChatFormatting.RED);
        }
        for (UUID who : watchers) {
            // The nil UUID is the console; a player who has left is skipped but stays a watcher.
            if (who.equals(Util.NIL_UUID)) {
                server.sendSystemMessage(message);
            } else if (server.getPlayerList().getPlayer(who) instanceof ServerPlayer player) {
                player.sendSystemMessage(message);
            }
        }
    }
}

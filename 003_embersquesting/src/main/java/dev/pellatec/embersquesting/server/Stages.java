package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The stage access point quest conditions and commands reach, backed by a swappable
 * {@link StageBackend}. Team-scoped calls resolve the owner through the active
 * {@link TeamProvider}; player-scoped calls use the player's own id.
 *
 * <p>Changes reach clients through {@link #poll}, which compares each player's team-merged view
 * against the last view sent and marks the player's stages dirty when it differs.
 */
public final class Stages {

    /**
     * Volatile so an install from one thread is seen by the next call on another; the synced map
     * below has no such guard and is meant for one thread.
     */
    private static volatile StageBackend backend = new BuiltInStages();

    /** Each player's stage view as last sent, so {@link #poll} only flags actual changes. */
    private static final Map<UUID, Set<String>> synced = new HashMap<>();

    private Stages() {}

    /** Swaps the backend. Pass the built-in again to restore it. */
    public static void install(StageBackend backend) {
        Stages.backend = backend;
    }

    /** Grants {@code stage} to the player itself. */
    public static boolean add(ServerPlayer player, String stage) {
        return add(player, stage, false);
    }

    /** Grants {@code stage}; {@code team} scopes it to the player's team (no team mod: the player). */
    public static boolean add(ServerPlayer player, String stage, boolean team) {
        return backend.add(player.level().getServer(), owner(player, team), stage);
    }

    /** Revokes {@code stage} from the player itself. */
    public static boolean remove(ServerPlayer player, String stage) {
        return remove(player, stage, false);
    }

    /** Revokes {@code stage}; {@code team} scopes it to the player's team (no team mod: the player). */
    public static boolean remove(ServerPlayer player, String stage, boolean team) {
        return backend.remove(player.level().getServer(), owner(player, team), stage);
    }

    /** Owned-stage check against the player itself. */
    public static boolean has(ServerPlayer player, String stage) {
        return has(player, stage, false);
    }

    /** Owned-stage check; {@code team} checks the player's team instead of the player. */
    public static boolean has(ServerPlayer player, String stage, boolean team) {
        return backend.has(player.level().getServer(), owner(player, team), stage);
    }

    /** The stage owner for a scope: the player, or their team when team-scoped. */
    private static UUID owner(ServerPlayer player, boolean team) {
        return team ? TeamProviders.current().teamOf(player) : player.getUUID();
    }

    /** This player's own stages, never team-merged. */
    public static Set<String> own(ServerPlayer player) {
        return backend.list(player.level().getServer(), player.getUUID());
    }

    /** The player-facing stage view: their own stages plus their team's shared stages. */
    public static Set<String> list(ServerPlayer player) {
        return list(player.level().getServer(), player.getUUID(), TeamProviders.current().teamOf(player));
    }

    /** The player's effective stage view: their own stages plus their team's shared set. */
    public static Set<String> list(MinecraftServer server, UUID player, UUID team) {
        Set<String> own = backend.list(server, player);
        // A solo player's team id equals their own id, so merging would read the same owner twice;
        // returning the backend's set as is skips the copy.
        if (team.equals(player)) {
            return own;
        }
        // Copied before merging so the backend's own set is never modified.
        Set<String> all = new HashSet<>(own);
        all.addAll(backend.list(server, team));
        return all;
    }

    /** Records what the player was last sent, so {@link #poll} doesn't flag an unchanged view. */
    public static void synced(ServerPlayer player, Set<String> stages) {
        // Stored as an immutable copy, so later edits to the caller's set cannot make poll miss or
        // invent a change.
        synced.put(player.getUUID(), Set.copyOf(stages));
    }

    /**
     * Marks the player's stages dirty when their merged view changed since the last push —
     * whether the change came from them, their team, or another owner.
     */
    public static void poll(ServerPlayer player) {
        // Before the first push there is no entry, and changed answers false; the first send must
        // come from elsewhere, not from poll.
        if (changed(synced.get(player.getUUID()), list(player))) {
            ProgressStore.get(player.level().getServer()).markStagesDirty(player.getUUID());
        }
    }

    /** Drops the change-detection entry on logout. */
    public static void forget(UUID player) {
        synced.remove(player);
    }

    /** A changed view: one was sent before and it differs now. */
    static boolean changed(@Nullable Set<String> last, Set<String> now) {
        // Null means nothing was sent yet, which counts as unchanged; otherwise set equality
        // ignores order, so {a,b} and {b,a} are the same view.
        return last != null && !last.equals(now);
    }
}

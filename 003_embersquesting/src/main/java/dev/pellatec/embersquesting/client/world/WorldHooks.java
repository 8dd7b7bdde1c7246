package dev.pellatec.embersquesting.client.world;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Per-mod hooks that let the world view drive machines from other mods, registered by namespace.
 */
public final class WorldHooks {

    /**
     * What a mod does with machines the players placed. Everything defaults to doing nothing.
     */
    public interface Mod {

        /**
         * Feeds the machines the players placed when the view starts. Reaches the world in
         * whatever way suits the mod.
         */
        default void power(Level level, Collection<BlockPos> placed, Set<BlockPos> captured) {
        }

        /** Whether the machine at a position can be used. */
        default boolean usable(Level level, BlockPos pos) {
            return false;
        }

        /** Trips a mechanism as though the player clicked the machine. */
        default boolean use(Level level, BlockPos pos) {
            return false;
        }

        /** Runs once per frame while the mod's machines are shown. */
        default void frame(Collection<? extends Level> live) {
        }

        /** Runs once per frame while the mod's machines are not shown. */
        default void prune(Collection<? extends Level> live) {
        }

        /** Drops whatever the closed worlds held. */
        default void forget() {
        }
    }

    /**
     * Kept in insertion order, so the passes across all mods run in the order they were
     * registered.
     */
    private static final Map<String, Mod> MODS = new LinkedHashMap<>();

    private WorldHooks() {
    }

    /** Registers the hooks for a mod id; a later registration for the same id replaces the first. */
    public static void register(String mod, Mod hooks) {
        // Not synchronized; registrations are expected on one thread.
        MODS.put(mod, hooks);
    }

    /** The hooks for a namespace, or null when it offers none. */
    @Nullable
    public static Mod of(String namespace) {
        return MODS.get(namespace);
    }

    /** Every registration, for the passes that run across all the mods together. */
    public static Map<String, Mod> all() {
        // The live map, so changes made through it change the registry.
        return MODS;
    }
}

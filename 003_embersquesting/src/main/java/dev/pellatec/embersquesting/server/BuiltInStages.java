/*
 * Stores stages in the owner's stage set in the progress store. A change that succeeds marks that
 * owner's stages dirty.
 */
package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/** Stage backend kept in the progress store's stage set. */
public final class BuiltInStages implements StageBackend {
    @Override
    public boolean has(MinecraftServer server, UUID owner, String stage) {
        return ProgressStore.get(server).owner(owner).stages.contains(stage);
    }

    @Override
    public boolean add(MinecraftServer server, UUID owner, String stage) {
        ProgressStore store = ProgressStore.get(server);
        // Set.add returns false for a stage already present, so a duplicate marks nothing dirty.
        if (!store.owner(owner).stages.add(stage)) {
            return false;
        }

        store.markStagesDirty(owner);
        return true;
    }

    @Override
    public boolean remove(MinecraftServer server, UUID owner, String stage) {
        ProgressStore store = ProgressStore.get(server);
        if (!store.owner(owner).stages.remove(stage)) {
            return false;
        }

        store.markStagesDirty(owner);
        return true;
    }

    @Override
    public Set<String> list(MinecraftServer server, UUID owner) {
        // Set.copyOf gives an unmodifiable snapshot, so callers cannot change the stored set.
        return Set.copyOf(ProgressStore.get(server).owner(owner).stages);
    }
}

/*
 * Stores stages in KubeJS while a player is online and falls back to BuiltInStages, keyed by UUID,
 * while they are offline. Every call looks the player up in the player list again to pick the
 * backend. login moves stages kept in the ProgressStore owner record into the player's KubeJS
 * stages. add and remove mark the owner's stages dirty only when KubeJS reports a change.
 */
package dev.pellatec.embersquesting.kubejs;

import dev.latvian.mods.kubejs.stages.StageEvents;
import dev.latvian.mods.kubejs.stages.Stages;
import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.server.BuiltInStages;
import dev.pellatec.embersquesting.server.StageBackend;

import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** Stage backend using KubeJS stages, with built-in stages for offline players. */
public final class KubeStages implements StageBackend {

    private final StageBackend offline = new BuiltInStages();

    /** Moves stages stored while the player was offline into their KubeJS stages. */
    static void login(ServerPlayer player) {
        ProgressStore store = ProgressStore.get(player.level().getServer());
        var staged = store.owner(player.getUUID()).stages;
        // Returning early on an empty set skips the dirty mark when nothing moved.
        if (staged.isEmpty()) return;

        Stages stages = StageEvents.get(player);
        staged.forEach(stages::add);
        // Cleared after copying so the same stages are not added again on the next login, then
        // marked dirty so the emptied set is saved.
        staged.clear();
        store.markStagesDirty(player.getUUID());
    }

    @Override
    public boolean has(MinecraftServer server, UUID owner, String stage) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        return player == null ? offline.has(server, owner, stage)
                : StageEvents.get(player).has(stage);
    }

    @Override
    public boolean add(MinecraftServer server, UUID owner, String stage) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) return offline.add(server, owner, stage);

        // KubeJS add returning false, for example when the stage is already held, leaves the store
        // unmarked and reports false.
        if (!StageEvents.get(player).add(stage)) return false;
        ProgressStore.get(server).markStagesDirty(owner);
        return true;
    }

    @Override
    public boolean remove(MinecraftServer server, UUID owner, String stage) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        if (player == null) return offline.remove(server, owner, stage);

        if (!StageEvents.get(player).remove(stage)) return false;
        ProgressStore.get(server).markStagesDirty(owner);
        return true;
    }

    @Override
    public Set<String> list(MinecraftServer server, UUID owner) {
        ServerPlayer player = server.getPlayerList().getPlayer(owner);
        return player == null ? offline.list(server, owner)
                : Set.copyOf(StageEvents.get(player).getAll());
    }
}

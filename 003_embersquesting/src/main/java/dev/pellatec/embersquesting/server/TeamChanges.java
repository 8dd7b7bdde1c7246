package dev.pellatec.embersquesting.server;

import dev.pellatec.embersquesting.progress.ProgressStore;
import dev.pellatec.embersquesting.progress.TeamRules;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Team changes as progress events: joins and leaves are applied to the progress store through
 * {@link TeamRules}, then the affected player is re-synced when online.
 */
public final class TeamChanges {

    private TeamChanges() {
    }

    /** A player moving between teams (including solo-to-team). */
    public static void changed(ServerPlayer player, UUID from, UUID to) {
        // Moving to the same team is ignored, so no join rules run and no resync is sent.
        if (from.equals(to)) return;
        TeamRules.join(ProgressStore.get(player.level().getServer()), ServerQuests.book(),
                player.getUUID(), from, to, TeamProviders.current().members(to));
        ServerQuests.sync(player);
    }

    /** A player leaving {@code former}. */
    public static void left(ServerPlayer player, UUID former) {
        left(player.level().getServer(), player.getUUID(), former);
    }

    /** A player leaving {@code former}, keyed by id so the player need not be online. */
    public static void left(MinecraftServer server, UUID player, UUID former) {
        TeamRules.leave(ProgressStore.get(server),
                ServerQuests.book(), former, player, TeamProviders.current().members(former));
        ServerPlayer online = server.getPlayerList().getPlayer(player);
        if (online != null) ServerQuests.sync(online);
    }
}

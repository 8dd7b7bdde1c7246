// Stand-in for Minecraft's PlayerList: the players on the server and the operators.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private int viewDistance = 10;

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public @Nullable ServerPlayer getPlayer(UUID id) { return byUuid.get(id); }
    public int getViewDistance() { return viewDistance; }

    /** Logs the player in: into the list and into its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        byUuid.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        byUuid.remove(player.getUUID());
        player.discard();
    }
}

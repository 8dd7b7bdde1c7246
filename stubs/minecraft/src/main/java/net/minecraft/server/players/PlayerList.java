// Stand-in for Minecraft's PlayerList: the players on the server and the operators.
package net.minecraft.server.players;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import org.jetbrains.annotations.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Map<UUID, ServerPlayer> byUuid = new HashMap<>();
    private final ServerOpList ops = new ServerOpList();
    /**
     * This stub fixes the view distance at 10, while Minecraft takes it from the server's
     * settings.
     */
    private int viewDistance = 10;
    /** What the loader patches into a respawn, set by the host: it is told of the new player. */
    public Consumer<ServerPlayer> respawnHook = player -> {};

    public PlayerList(MinecraftServer server) { this.server = server; }

    public MinecraftServer getServer() { return server; }
    public List<ServerPlayer> getPlayers() { return players; }
    public @Nullable ServerPlayer getPlayer(UUID id) { return byUuid.get(id); }
    public @Nullable ServerPlayer getPlayerByName(String name) {
        return players.stream().filter(p -> p.getName().getString().equalsIgnoreCase(name)).findFirst().orElse(null);
    }
    public int getViewDistance() { return viewDistance; }
    public ServerOpList getOps() { return ops; }

    /** Logs the player in: into the list and into its level. */
    public void placeNewPlayer(ServerPlayer player) {
        players.add(player);
        byUuid.put(player.getUUID(), player);
        player.level().addNewPlayer(player);
    }

    /** After death: a new entity for the player, with what survives carried over, in the old one's place. */
    public ServerPlayer respawn(ServerPlayer player, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        player.remove(reason);
        ServerPlayer respawned = new ServerPlayer(server, player.level(), player.getGameProfile());
        respawned.restoreFrom(player, keepAllPlayerData);
        players.set(players.indexOf(player), respawned);
        byUuid.put(respawned.getUUID(), respawned);
        respawned.level().addNewPlayer(respawned);
        respawnHook.accept(respawned);
        return respawned;
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
        byUuid.remove(player.getUUID());
        player.discard();
    }
}

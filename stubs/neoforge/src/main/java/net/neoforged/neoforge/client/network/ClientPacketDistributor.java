// Stand-in for NeoForge's ClientPacketDistributor: sends a payload from the client to its integrated server.
package net.neoforged.neoforge.client.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    /** Arrives as the server's player for the local player; dropped when not in a world, as with no connection. */
    public static void sendToServer(CustomPacketPayload payload) {
        LocalPlayer local = Minecraft.getInstance().player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (local == null || server == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(local.getUUID());
        if (sender != null) NetworkRegistry.TO_SERVER.send(payload, sender, sender.registryAccess());
    }
}

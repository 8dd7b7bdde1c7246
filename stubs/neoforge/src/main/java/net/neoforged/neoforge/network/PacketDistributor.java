// Stand-in for NeoForge's PacketDistributor: sends a payload from the integrated server to its client.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private PacketDistributor() {}

    /** The local client is the only connection; with no client, or for another player, the payload has nowhere to go. */
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        LocalPlayer local = client.player;
        if (local != null && !local.getUUID().equals(player.getUUID())) return;
        NetworkRegistry.TO_CLIENT.send(payload, local, player.registryAccess());
    }
}

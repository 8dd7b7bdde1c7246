// Stand-in for NeoForge's PacketDistributor: sends a payload from the integrated server to its client.
package net.neoforged.neoforge.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

import stubs.network.Loopback;

public final class PacketDistributor {
    private PacketDistributor() {}

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload) {
        Loopback.sendToClient(player, payload);
    }
}

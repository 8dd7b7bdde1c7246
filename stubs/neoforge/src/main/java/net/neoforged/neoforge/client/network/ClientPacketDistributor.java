// Stand-in for NeoForge's ClientPacketDistributor: sends a payload from the client to its integrated server.
package net.neoforged.neoforge.client.network;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import stubs.network.Loopback;

public final class ClientPacketDistributor {
    private ClientPacketDistributor() {}

    public static void sendToServer(CustomPacketPayload payload) {
        Loopback.sendToServer(payload);
    }
}

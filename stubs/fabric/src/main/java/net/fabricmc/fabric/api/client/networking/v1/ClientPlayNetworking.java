// Stand-in for Fabric API's ClientPlayNetworking: client-side receivers and sending to the integrated server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import stubs.network.Loopback;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    /**
     * Returns void, unlike Fabric API, which returns whether the receiver was newly registered.
     */
    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Loopback.CLIENTBOUND.receiver(type, (payload, player) -> handler.receive(payload, () -> player));
    }

    public static void send(CustomPacketPayload payload) {
        Loopback.sendToServer(payload);
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        LocalPlayer player();
    }
}

// Stand-in for Fabric API's ServerPlayNetworking: server-side receivers and sending to a player's client.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.impl.networking.Loopback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class ServerPlayNetworking {
    private ServerPlayNetworking() {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Loopback.SERVERBOUND.receiver(type, (payload, player) -> handler.receive(payload, () -> player));
    }

    /** The local client is the only connection; with no client, or for another player, the payload has nowhere to go. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        LocalPlayer local = client.player;
        if (local != null && !local.getUUID().equals(player.getUUID())) return;
        Loopback.CLIENTBOUND.send(payload, local, player.registryAccess());
    }

    @FunctionalInterface
    public interface PlayPayloadHandler<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    @FunctionalInterface
    public interface Context {
        ServerPlayer player();
    }
}

// Stand-in for Fabric API's ClientPlayNetworking: client-side receivers and sending to the integrated server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.impl.networking.Loopback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class ClientPlayNetworking {
    private ClientPlayNetworking() {}

    public static <T extends CustomPacketPayload> void registerGlobalReceiver(CustomPacketPayload.Type<T> type,
            PlayPayloadHandler<T> handler) {
        Loopback.CLIENTBOUND.receiver(type, (payload, player) -> handler.receive(payload, () -> player));
    }

    /** Arrives as the server's player for the local player; dropped when not in a world, as with no connection. */
    public static void send(CustomPacketPayload payload) {
        LocalPlayer local = Minecraft.getInstance().player;
        MinecraftServer server = Loopback.server();
        if (local == null || server == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(local.getUUID());
        if (sender != null) Loopback.SERVERBOUND.send(payload, sender, sender.registryAccess());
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

// Stand-in for NeoForge's PayloadRegistrar: registers payload types with their codec and handler, per direction.
package net.neoforged.neoforge.network.registration;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import stubs.network.Loopback;

public class PayloadRegistrar {
    private final String version;

    public PayloadRegistrar(String version) {
        this.version = version;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(NetworkRegistry.TO_CLIENT, type, codec, handler);
        return this;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        register(NetworkRegistry.TO_SERVER, type, codec, handler);
        return this;
    }

    /**
     * Only kept here; unlike NeoForge, nothing compares it with the other side's version.
     */
    public String version() {
        return version;
    }

    // NeoForge splits a payload over vanilla's cap into parts, so no size cap applies; the receiving player is the context.
    private static <T extends CustomPacketPayload, P extends Player> void register(Loopback<P> direction,
            CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {
        direction.codec(type, codec, Integer.MAX_VALUE);
        direction.receiver(type, (payload, player) -> handler.handle(payload, () -> player));
    }
}

// Stand-in for Fabric API's PayloadTypeRegistry: payload types and their codecs, per direction.
package net.fabricmc.fabric.api.networking.v1;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

import stubs.network.Loopback;

public final class PayloadTypeRegistry {
    private static final PayloadTypeRegistry CLIENTBOUND = new PayloadTypeRegistry(Loopback.CLIENTBOUND);
    private static final PayloadTypeRegistry SERVERBOUND = new PayloadTypeRegistry(Loopback.SERVERBOUND);
    private final Loopback<?> direction;

    private PayloadTypeRegistry(Loopback<?> direction) {
        this.direction = direction;
    }

    public static PayloadTypeRegistry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static PayloadTypeRegistry serverboundPlay() {
        return SERVERBOUND;
    }

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
        direction.codec(type, codec, 0);
    }

    /** For payloads over the default size cap, up to maxPayloadSize bytes. */
    public <T extends CustomPacketPayload> void registerLarge(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, int maxPayloadSize) {
        direction.codec(type, codec, maxPayloadSize);
    }
}

// Stand-in for NeoForge's network between an integrated server and its client in one process: a payload is
// encoded by its stream codec into a netty buffer, decoded on the other side and handed to the handler there.
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    public static final NetworkRegistry TO_CLIENT = new NetworkRegistry();
    public static final NetworkRegistry TO_SERVER = new NetworkRegistry();

    private record Channel<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            IPayloadHandler<T> handler) {}

    private final Map<Identifier, Channel<?>> channels = new HashMap<>();

    private NetworkRegistry() {}

    <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        if (channels.putIfAbsent(type.id(), new Channel<>(codec, handler)) != null) {
            throw new IllegalStateException("Payload type registered twice: " + type.id());
        }
    }

    /** Delivers a copy made by the codec to the handler, with the receiving player as context. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void send(T payload, Player receiver, RegistryAccess registries) {
        Channel<T> channel = (Channel<T>) channels.get(payload.type().id());
        if (channel == null) throw new IllegalStateException("Unregistered payload type: " + payload.type().id());
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            channel.codec().encode(buf, payload);
            T copy = channel.codec().decode(buf);
            channel.handler().handle(copy, () -> receiver);
        } finally {
            buf.release();
        }
    }
}

// Stand-in for Fabric's connection between an integrated server and its client in one process: a payload is
// encoded by its registered stream codec into a netty buffer, decoded on the other side and handed to the receiver there.
package net.fabricmc.fabric.impl.networking;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public final class Loopback<P> {
    // Vanilla's size caps for custom payloads: 1 MiB to the client, 32 KiB to the server.
    public static final Loopback<LocalPlayer> CLIENTBOUND = new Loopback<>(1048576);
    public static final Loopback<ServerPlayer> SERVERBOUND = new Loopback<>(32767);
    private static MinecraftServer server;

    static {
        // The client's connection leads to the server that is running.
        ServerLifecycleEvents.SERVER_STARTING.register(started -> server = started);
        ServerLifecycleEvents.SERVER_STOPPED.register(stopped -> server = null);
    }

    private record Codec<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            int maxSize) {}

    private final int defaultMaxSize;
    private final Map<Identifier, Codec<?>> codecs = new HashMap<>();
    private final Map<Identifier, BiConsumer<?, P>> receivers = new HashMap<>();

    private Loopback(int defaultMaxSize) {
        this.defaultMaxSize = defaultMaxSize;
    }

    public static MinecraftServer server() {
        return server;
    }

    /** A max size of 0 or less keeps the default cap. */
    public <T extends CustomPacketPayload> void codec(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, int maxSize) {
        if (codecs.putIfAbsent(type.id(), new Codec<>(codec, maxSize > 0 ? maxSize : defaultMaxSize)) != null) {
            throw new IllegalArgumentException("Payload type registered twice: " + type.id());
        }
    }

    public <T extends CustomPacketPayload> void receiver(CustomPacketPayload.Type<T> type, BiConsumer<T, P> receiver) {
        receivers.put(type.id(), receiver);
    }

    /** Sends a copy made by the codec; with no receiver on the other side the payload is dropped. */
    @SuppressWarnings("unchecked")
    public <T extends CustomPacketPayload> void send(T payload, P receiver, RegistryAccess registries) {
        Identifier id = payload.type().id();
        Codec<T> codec = (Codec<T>) codecs.get(id);
        if (codec == null) throw new IllegalArgumentException("Unregistered payload type: " + id);
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registries);
        try {
            codec.codec().encode(buf, payload);
            if (buf.readableBytes() > codec.maxSize()) {
                throw new IllegalArgumentException("Payload " + id + " is " + buf.readableBytes()
                        + " bytes, over its cap of " + codec.maxSize());
            }
            T copy = codec.codec().decode(buf);
            BiConsumer<T, P> handler = (BiConsumer<T, P>) receivers.get(id);
            if (handler != null) handler.accept(copy, receiver);
        } finally {
            buf.release();
        }
    }
}

// Stands in for the game's in-memory connection between the integrated server and its client, which both loaders'
// payload networking ride on: a payload is encoded by its registered stream codec into a netty buffer, decoded on
// the other side and handed to the receiver there.
package stubs.network;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BiConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;

public final class Loopback<P> {
    // Vanilla's size caps for custom payloads: 1 MiB to the client, 32 KiB to the server.
    public static final Loopback<LocalPlayer> CLIENTBOUND = new Loopback<>(1048576);
    public static final Loopback<ServerPlayer> SERVERBOUND = new Loopback<>(32767);

    private record Codec<T extends CustomPacketPayload>(StreamCodec<? super RegistryFriendlyByteBuf, T> codec,
            int maxSize) {}

    private final int defaultMaxSize;
    private final Map<Identifier, Codec<?>> codecs = new HashMap<>();
    private final Map<Identifier, BiConsumer<?, P>> receivers = new HashMap<>();

    private Loopback(int defaultMaxSize) {
        this.defaultMaxSize = defaultMaxSize;
    }

    /** The local client is the only connection; with no client, or for another player, the payload has nowhere to go. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        if (client == null) return;
        LocalPlayer local = client.player;
        if (local != null && !local.getUUID().equals(player.getUUID())) return;
        CLIENTBOUND.send(payload, local, player.registryAccess());
    }

    /**
     * Arrives as the client's integrated server's player for the local player; dropped when not in a world, as
     * with no connection (a stopped server has no players left).
     */
    public static void sendToServer(CustomPacketPayload payload) {
        Minecraft client = Minecraft.getInstance();
        MinecraftServer server = client.getSingleplayerServer();
        if (client.player == null || server == null) return;
        ServerPlayer sender = server.getPlayerList().getPlayer(client.player.getUUID());
        if (sender != null) SERVERBOUND.send(payload, sender, sender.registryAccess());
    }

    /**
     * What the server sends its client each tick beside payloads: the player's inventory and experience, as its menu's
     * sync and experience packet do, and the blocks changed in the client's level with their block entities' update
     * packets, as its chunks' sync does.
     */
    public static void syncClient(ServerPlayer player) {
        Minecraft client = Minecraft.getInstance();
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            client.player.getInventory().setItem(slot, player.getInventory().getItem(slot).copy());
        }
        client.player.experienceLevel = player.experienceLevel;
        client.player.experienceProgress = player.experienceProgress;
        ServerLevel level = client.getSingleplayerServer().getLevel(client.level.dimension());
        for (BlockPos pos : level.getChunkSource().takeChanged()) {
            client.level.setBlockAndUpdate(pos, level.getBlockState(pos));
            BlockEntity entity = level.getBlockEntity(pos), local = client.level.getBlockEntity(pos);
            if (entity != null && local != null && entity.getUpdatePacket() instanceof ClientboundBlockEntityDataPacket packet) {
                local.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, client.level.registryAccess(), packet.tag()));
            }
        }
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
            // The receiver runs at once on the sender's thread. Both loaders' payload handlers run
            // later, on the receiving side's main thread by default.
            if (handler != null) handler.accept(copy, receiver);
        } finally {
            buf.release();
        }
    }
}

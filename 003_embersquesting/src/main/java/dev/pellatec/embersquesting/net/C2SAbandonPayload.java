/*
 * Client-to-server packet holding only the id of the quest to abandon, sent on the
 * embersquesting:abandon channel.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks the server to abandon a quest.
 */
public record C2SAbandonPayload(String questId) implements CustomPacketPayload {

    public static final Type<C2SAbandonPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "abandon"));
    /**
     * On the wire, questId is a VarInt byte length followed by its UTF-8 bytes, capped at 32767
     * characters by default. Reading rebuilds the record through the canonical constructor.
     */
    public static final StreamCodec<ByteBuf, C2SAbandonPayload> STREAM_CODEC = StreamCodec
        .composite(ByteBufCodecs.STRING_UTF8, C2SAbandonPayload::questId, C2SAbandonPayload::new);

    @Override
    public Type<C2SAbandonPayload> type() {
        return TYPE;
    }
}

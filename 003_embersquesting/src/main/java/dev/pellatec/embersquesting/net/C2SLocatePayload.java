/*
 * Client-to-server packet carrying a quest id and a lookup key as two strings, sent on channel
 * embersquesting:locate.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks the server to locate the target named by {@code key} on a quest.
 */
public record C2SLocatePayload(String questId, String key) implements CustomPacketPayload {

    public static final Type<C2SLocatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "locate"));
    /**
     * questId is written before key, each length-prefixed. Swapping the two in only one place
     * would still decode, but the values would land in the wrong fields.
     */
    public static final StreamCodec<ByteBuf, C2SLocatePayload> STREAM_CODEC = StreamCodec
        .composite(ByteBufCodecs.STRING_UTF8, C2SLocatePayload::questId, ByteBufCodecs.STRING_UTF8, C2SLocatePayload::key, C2SLocatePayload::new);

    @Override
    public Type<C2SLocatePayload> type() {
        return TYPE;
    }
}

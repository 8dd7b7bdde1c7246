/*
 * Client-to-server packet naming, by id, the one quest the player wants to accept. It carries
 * nothing else.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

public record C2SAcceptPayload(String questId) implements CustomPacketPayload {

    /**
     * Both sides must register this channel id for the packet to be recognised.
     */
    public static final Type<C2SAcceptPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "accept"));
    /**
     * A single length-prefixed UTF-8 string, so quest id "a" encodes as the two bytes 01 61.
     */
    public static final StreamCodec<ByteBuf, C2SAcceptPayload> STREAM_CODEC = StreamCodec
        .composite(ByteBufCodecs.STRING_UTF8, C2SAcceptPayload::questId, C2SAcceptPayload::new);

    @Override
    public Type<C2SAcceptPayload> type() {
        return TYPE;
    }
}

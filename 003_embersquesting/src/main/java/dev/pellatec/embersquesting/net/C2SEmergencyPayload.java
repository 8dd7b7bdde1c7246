/*
 * Client-to-server packet whose only content is a book name string, sent on channel
 * embersquesting:emergency.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sends the server an emergency request for the named {@code book}.
 */
public record C2SEmergencyPayload(String book) implements CustomPacketPayload {

    public static final Type<C2SEmergencyPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "emergency"));
    /**
     * The book name is a VarInt byte length followed by UTF-8 bytes. Reading hands the decoded
     * string to the constructor.
     */
    public static final StreamCodec<ByteBuf, C2SEmergencyPayload> STREAM_CODEC = StreamCodec
        .composite(ByteBufCodecs.STRING_UTF8, C2SEmergencyPayload::book, C2SEmergencyPayload::new);

    @Override
    public Type<C2SEmergencyPayload> type() {
        return TYPE;
    }
}

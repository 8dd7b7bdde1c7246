/*
 * Client-to-server packet pairing a quest id with the index of the chosen reward, sent on channel
 * embersquesting:claim.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Claims the rewards of a quest, with {@code choice} naming the picked reward.
 */
public record C2SClaimPayload(String questId, int choice) implements CustomPacketPayload {

    public static final Type<C2SClaimPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "claim"));
    /**
     * Fields are written in order: questId, then choice. As a VarInt, choice takes one byte for 0
     * to 127 and two bytes for 300. A negative value takes five bytes.
     */
    public static final StreamCodec<ByteBuf, C2SClaimPayload> STREAM_CODEC = StreamCodec
        .composite(ByteBufCodecs.STRING_UTF8, C2SClaimPayload::questId, ByteBufCodecs.VAR_INT, C2SClaimPayload::choice, C2SClaimPayload::new);

    @Override
    public Type<C2SClaimPayload> type() {
        return TYPE;
    }
}

/*
 * Client-to-server packet carrying a block position and a string choice, sent on channel
 * embersquesting:choose_output.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Chooses the output of the block at {@code pos}.
 */
public record C2SOutputPayload(BlockPos pos, String choice) implements CustomPacketPayload {

    public static final Type<C2SOutputPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "choose_output"));
    /**
     * The position is written as one 8-byte packed long, followed by the choice as a
     * length-prefixed UTF-8 string. A choice of "" still costs one byte.
     */
    public static final StreamCodec<ByteBuf, C2SOutputPayload> STREAM_CODEC = StreamCodec
        .composite(BlockPos.STREAM_CODEC, C2SOutputPayload::pos, ByteBufCodecs.STRING_UTF8, C2SOutputPayload::choice, C2SOutputPayload::new);

    @Override
    public Type<C2SOutputPayload> type() {
        return TYPE;
    }
}

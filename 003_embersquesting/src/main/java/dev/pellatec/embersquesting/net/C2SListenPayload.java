package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * A listen request: the {@code source} being read, a {@code duration}, and up to {@link #MAX_RANGES} spans of it.
 */
public record C2SListenPayload(String source, float duration, List<Range> ranges) implements CustomPacketPayload {

    public static final Type<C2SListenPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "listen"));

    /** The most spans one request may carry. */
    public static final int MAX_RANGES = 16;

    /**
     * On the wire the ranges list has a length prefix, and decoding throws when more than
     * MAX_RANGES entries are sent.
     */
    public static final StreamCodec<ByteBuf, C2SListenPayload> STREAM_CODEC = StreamCodec
        .composite(
            ByteBufCodecs.STRING_UTF8,
            C2SListenPayload::source,
            ByteBufCodecs.FLOAT,
            C2SListenPayload::duration,
            Range.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_RANGES)),
            C2SListenPayload::ranges,
            C2SListenPayload::new);

    @Override
    public Type<C2SListenPayload> type() {
        return TYPE;
    }

    /** A span with a start and an end. */
    public record Range(float start, float end) {

        /**
         * Each span is two floats, start then end, and the codec does not check that start is at
         * most end.
         */
        public static final StreamCodec<ByteBuf, Range> STREAM_CODEC = StreamCodec
            .composite(ByteBufCodecs.FLOAT, Range::start, ByteBufCodecs.FLOAT, Range::end, Range::new);
    }
}

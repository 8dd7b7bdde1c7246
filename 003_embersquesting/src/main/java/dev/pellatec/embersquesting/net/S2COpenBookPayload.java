/*
 * Asks the client to open a quest book at a chapter, sending the book id and then the chapter id
 * as two UTF-8 strings.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells the client to open the given quest book at the given chapter.
 */
public record S2COpenBookPayload(String book, String chapter) implements CustomPacketPayload {

    public static final Type<S2COpenBookPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "open_book"));

    /**
     * Composite writes book before chapter and decodes in the same order. Swapping the two pairs
     * would silently swap the values on arrival, because the first decoded string always goes to
     * the constructor's first parameter.
     */
    public static final StreamCodec<ByteBuf, S2COpenBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2COpenBookPayload::book,
            ByteBufCodecs.STRING_UTF8, S2COpenBookPayload::chapter,
            S2COpenBookPayload::new);

    @Override
    public Type<S2COpenBookPayload> type() {
        return TYPE;
    }
}

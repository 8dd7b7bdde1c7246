/*
 * Client-to-server packet of two flags around an id string, sent on channel
 * embersquesting:admin_progress.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Sets the completion of the chapter or quest named by {@code id}; {@code chapter} tells which one it names.
 */
public record C2SProgressPayload(boolean chapter, String id, boolean complete) implements CustomPacketPayload {

    public static final Type<C2SProgressPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "admin_progress"));
    /**
     * Fields are written as chapter, id, complete, with one byte per boolean. For example, chapter
     * false, id "q1" and complete true encode as 00, 02, 'q', '1', 01, which is five bytes.
     */
    public static final StreamCodec<ByteBuf, C2SProgressPayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.BOOL,
        C2SProgressPayload::chapter,
        ByteBufCodecs.STRING_UTF8,
        C2SProgressPayload::id,
        ByteBufCodecs.BOOL,
        C2SProgressPayload::complete,
        C2SProgressPayload::new);

    @Override
    public Type<C2SProgressPayload> type() {
        return TYPE;
    }
}

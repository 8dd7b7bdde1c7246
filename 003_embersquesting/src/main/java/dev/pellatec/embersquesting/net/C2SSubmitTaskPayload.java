/*
 * Client-to-server packet pairing a quest id with a task index, sent on channel
 * embersquesting:submit_task.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Submits a task of a quest.
 */
public record C2SSubmitTaskPayload(String questId, int taskIndex) implements CustomPacketPayload {

    public static final Type<C2SSubmitTaskPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "submit_task"));
    /**
     * questId is written first as a length-prefixed string, then taskIndex as a VarInt. Index 0
     * takes one byte, while a negative index takes five.
     */
    public static final StreamCodec<ByteBuf, C2SSubmitTaskPayload> STREAM_CODEC = StreamCodec
        .composite(
            ByteBufCodecs.STRING_UTF8,
            C2SSubmitTaskPayload::questId,
            ByteBufCodecs.VAR_INT,
            C2SSubmitTaskPayload::taskIndex,
            C2SSubmitTaskPayload::new);

    @Override
    public Type<C2SSubmitTaskPayload> type() {
        return TYPE;
    }
}

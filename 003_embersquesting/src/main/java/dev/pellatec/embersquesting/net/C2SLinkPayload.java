/*
 * Client-to-server packet combining a block position, a quest id and a task index, sent on channel
 * embersquesting:link.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Links a block position to a task of a quest.
 */
public record C2SLinkPayload(BlockPos pos, String questId, int taskIndex) implements CustomPacketPayload {

    public static final Type<C2SLinkPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "link"));
    /**
     * Order on the wire is pos, questId, then taskIndex. BlockPos.STREAM_CODEC packs the position
     * into one 8-byte long. Task index 2 adds a single VarInt byte.
     */
    public static final StreamCodec<ByteBuf, C2SLinkPayload> STREAM_CODEC = StreamCodec
        .composite(
            BlockPos.STREAM_CODEC,
            C2SLinkPayload::pos,
            ByteBufCodecs.STRING_UTF8,
            C2SLinkPayload::questId,
            ByteBufCodecs.VAR_INT,
            C2SLinkPayload::taskIndex,
            C2SLinkPayload::new);

    @Override
    public Type<C2SLinkPayload> type() {
        return TYPE;
    }
}

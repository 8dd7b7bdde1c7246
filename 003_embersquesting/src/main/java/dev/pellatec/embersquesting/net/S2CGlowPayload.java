/*
 * Tells the client which entity ids should glow and for how many ticks: a length-prefixed list of
 * variable-length ints, then one more variable-length int.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells the client to make the given entities glow for {@code ticks} ticks.
 */
public record S2CGlowPayload(List<Integer> entityIds, int ticks) implements CustomPacketPayload {

    public static final Type<S2CGlowPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "glow"));

    /**
     * The field order fixes the wire order, ids first and ticks second. It must match the record
     * constructor, which receives the decoded values in that order.
     */
    public static final StreamCodec<ByteBuf, S2CGlowPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), S2CGlowPayload::entityIds,
            ByteBufCodecs.VAR_INT, S2CGlowPayload::ticks,
            S2CGlowPayload::new);

    @Override
    public Type<S2CGlowPayload> type() {
        return TYPE;
    }
}

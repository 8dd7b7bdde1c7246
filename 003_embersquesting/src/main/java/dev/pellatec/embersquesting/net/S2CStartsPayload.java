/*
 * Mirrors a player's blocked starts to the client as a map from id to an int. It is sent as an
 * entry count, then pairs of UTF-8 id and variable-length int.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server mirror of a player's blocked starts, each id mapped to an int value.
 */
public record S2CStartsPayload(Map<String, Integer> blocked) implements CustomPacketPayload {

    public static final Type<S2CStartsPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "starts"));

    /**
     * Decoding always yields a new mutable HashMap, whatever kind of map the sender held.
     */
    private static final StreamCodec<ByteBuf, Map<String, Integer>> BLOCKED_CODEC = ByteBufCodecs.map(
            HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_INT);

    /**
     * Map only wraps and unwraps blocked, so the payload's bytes are the map's bytes.
     */
    public static final StreamCodec<ByteBuf, S2CStartsPayload> STREAM_CODEC =
            BLOCKED_CODEC.map(S2CStartsPayload::new, S2CStartsPayload::blocked);

    @Override
    public Type<S2CStartsPayload> type() {
        return TYPE;
    }
}

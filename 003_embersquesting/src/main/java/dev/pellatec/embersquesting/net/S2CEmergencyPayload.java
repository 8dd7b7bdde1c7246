/*
 * Mirrors a player's remaining emergency cooldowns to the client as a map from id to a long value.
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
 * Server mirror of a player's remaining emergency cooldowns, keyed by id.
 */
public record S2CEmergencyPayload(Map<String, Long> remaining) implements CustomPacketPayload {

    public static final Type<S2CEmergencyPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "emergency_cooldowns"));

    /**
     * The codec writes the entry count, then each UTF-8 id with a variable-length long. Decoding
     * builds a new HashMap.
     */
    private static final StreamCodec<ByteBuf, Map<String, Long>> MAP_CODEC = ByteBufCodecs.map(
            HashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_LONG);

    /**
     * Map wraps the decoded map in a payload and unwraps remaining when encoding, so the payload
     * adds no bytes beyond the map itself.
     */
    public static final StreamCodec<ByteBuf, S2CEmergencyPayload> STREAM_CODEC =
            MAP_CODEC.map(S2CEmergencyPayload::new, S2CEmergencyPayload::remaining);

    @Override
    public Type<S2CEmergencyPayload> type() {
        return TYPE;
    }
}

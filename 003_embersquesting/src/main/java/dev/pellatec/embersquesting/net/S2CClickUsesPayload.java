/*
 * Mirrors a player's click-action uses to the client: a map from action id to Use, a set of
 * blocked ids and one ran id, encoded in that order. The blocked set reuses S2CStagesPayload's
 * string-set codec, so it arrives as an unmodifiable set.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server mirror of a player's click-action uses: per action id a {@code count}
 * and an {@code ago} value, plus the set of blocked ids and the {@code ran} id.
 */
public record S2CClickUsesPayload(Map<String, Use> uses, Set<String> blocked, String ran)
        implements CustomPacketPayload {

    /**
     * Count goes out as a variable-length int and ago as a variable-length long, so small values
     * such as 3 and 40 take one byte each.
     */
    public record Use(int count, long ago) {
        public static final StreamCodec<ByteBuf, Use> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.VAR_INT, Use::count,
                ByteBufCodecs.VAR_LONG, Use::ago, Use::new);
    }

    public static final Type<S2CClickUsesPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "click_uses"));

    /**
     * Decoding builds a fresh HashMap, so the client's iteration order need not match the
     * sender's.
     */
    private static final StreamCodec<ByteBuf, Map<String, Use>> USES_CODEC =
            ByteBufCodecs.map(HashMap::new, ByteBufCodecs.STRING_UTF8, Use.STREAM_CODEC);

    public static final StreamCodec<ByteBuf, S2CClickUsesPayload> STREAM_CODEC = StreamCodec.composite(
            USES_CODEC, S2CClickUsesPayload::uses,
            S2CStagesPayload.SET_CODEC, S2CClickUsesPayload::blocked,
            ByteBufCodecs.STRING_UTF8, S2CClickUsesPayload::ran, S2CClickUsesPayload::new);

    @Override
    public Type<S2CClickUsesPayload> type() {
        return TYPE;
    }
}

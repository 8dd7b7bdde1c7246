/*
 * Sends the full set of stage flags to the client and owns SET_CODEC, the string-set codec also
 * used by the progress, quest book and click-use payloads. SET_CODEC writes a set as a list
 * through List::copyOf and reads it back through Set::copyOf. A list ["a","a","b"] would therefore
 * arrive as the unmodifiable two-element set {a, b}.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server -> client full stage flag set. */
public record S2CStagesPayload(Set<String> stages) implements CustomPacketPayload {

    public static final Type<S2CStagesPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "stages"));

    /** Shared string-set codec, also reused by other payloads in this package. */
    static final StreamCodec<ByteBuf, Set<String>> SET_CODEC =
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()).map(Set::copyOf, List::copyOf);

    /**
     * The payload's wire form is exactly SET_CODEC's list, since map only wraps and unwraps the
     * set.
     */
    public static final StreamCodec<ByteBuf, S2CStagesPayload> STREAM_CODEC =
            SET_CODEC.map(S2CStagesPayload::new, S2CStagesPayload::stages);

    @Override
    public Type<S2CStagesPayload> type() {
        return TYPE;
    }
}

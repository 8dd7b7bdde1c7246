/*
 * Mirrors the choice and output of one block position to the client: position, choice string,
 * fluid map, energy value and resource map, encoded in that order. Both maps decode into
 * LinkedHashMaps, so the client keeps entries in the order the server's maps iterated when
 * writing.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Server mirror of the choice and output at a block position: fluids, energy and resources. */
public record S2COutputPayload(BlockPos pos, String choice,
                               Map<String, Long> fluids, long energy, Map<String, Long> resources)
        implements CustomPacketPayload {

    public static final Type<S2COutputPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "output"));

    /**
     * Energy and every map value travel as variable-length longs. A value such as 100 takes one
     * byte, while a negative value takes the full ten.
     */
    public static final StreamCodec<ByteBuf, S2COutputPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, S2COutputPayload::pos,
            ByteBufCodecs.STRING_UTF8, S2COutputPayload::choice,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_LONG),
            S2COutputPayload::fluids,
            ByteBufCodecs.VAR_LONG, S2COutputPayload::energy,
            ByteBufCodecs.map(LinkedHashMap::new, ByteBufCodecs.STRING_UTF8, ByteBufCodecs.VAR_LONG),
            S2COutputPayload::resources,
            S2COutputPayload::new);

    @Override
    public Type<S2COutputPayload> type() {
        return TYPE;
    }
}

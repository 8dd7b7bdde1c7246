package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import java.util.Optional;

import net.minecraft.core.GlobalPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ByIdMap;

/**
 * Delivers the result of a locate request back to the client: its {@link Status},
 * a {@code seconds} value, the position if any, and a name.
 */
public record S2CLocateResultPayload(
        String questId,
        String key,
        Status status,
        int seconds,
        Optional<GlobalPos> pos,
        String name
) implements CustomPacketPayload {

    public static final Type<S2CLocateResultPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "locate_result"));

    /**
     * Component order defines the wire layout. pos is sent as a presence flag followed by the
     * position, so an empty Optional costs a single byte.
     */
    public static final StreamCodec<ByteBuf, S2CLocateResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2CLocateResultPayload::questId,
            ByteBufCodecs.STRING_UTF8, S2CLocateResultPayload::key,
            Status.STREAM_CODEC, S2CLocateResultPayload::status,
            ByteBufCodecs.VAR_INT, S2CLocateResultPayload::seconds,
            ByteBufCodecs.optional(GlobalPos.STREAM_CODEC), S2CLocateResultPayload::pos,
            ByteBufCodecs.STRING_UTF8, S2CLocateResultPayload::name,
            S2CLocateResultPayload::new);

    /**
     * Outcome of a locate request, sent by ordinal; unknown ids fall back to the first value.
     */
    public enum Status {
        /**
         * Only the ordinal goes on the wire. Inserting or reordering constants changes the meaning
         * of ids already in use, so new values belong at the end.
         */
        FOUND,
        NOTHING,
        SEARCHING,
        COOLDOWN,
        REJECTED;

        /**
         * OutOfBoundsStrategy.ZERO maps an id outside 0..4 to FOUND rather than failing. A peer
         * sending 7, for example, decodes as FOUND.
         */
        static final StreamCodec<ByteBuf, Status> STREAM_CODEC =
                ByteBufCodecs.idMapper(ByIdMap.continuous(Status::ordinal, Status.values(),
                        ByIdMap.OutOfBoundsStrategy.ZERO), Status::ordinal);
    }

    @Override
    public Type<S2CLocateResultPayload> type() {
        return TYPE;
    }
}

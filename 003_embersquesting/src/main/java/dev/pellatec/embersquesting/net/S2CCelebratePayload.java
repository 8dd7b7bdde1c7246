/*
 * Carries a world position and a Celebration from server to client as three doubles followed by
 * the celebration's six fields. Both codecs use StreamCodec.composite, so the pairs fix the wire
 * order, and decoding passes values to the constructors in that same order. CELEBRATION is private
 * and used only by STREAM_CODEC.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.quest.Celebration;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells the client to play the given {@link Celebration} at a world position.
 */
public record S2CCelebratePayload(double x, double y, double z, Celebration celebration)
        implements CustomPacketPayload {

    public static final Type<S2CCelebratePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "celebrate"));

    /**
     * Celebration::new must take count, colors, shape, trail, twinkle and sound in exactly this
     * order. Count is a variable-length int, while each colour is a fixed four-byte int.
     */
    private static final StreamCodec<ByteBuf, Celebration> CELEBRATION = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, Celebration::count,
            ByteBufCodecs.INT.apply(ByteBufCodecs.list()), Celebration::colors,
            ByteBufCodecs.STRING_UTF8, Celebration::shape,
            ByteBufCodecs.BOOL, Celebration::trail,
            ByteBufCodecs.BOOL, Celebration::twinkle,
            ByteBufCodecs.STRING_UTF8, Celebration::sound, Celebration::new);

    public static final StreamCodec<ByteBuf, S2CCelebratePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.DOUBLE, S2CCelebratePayload::x,
            ByteBufCodecs.DOUBLE, S2CCelebratePayload::y,
            ByteBufCodecs.DOUBLE, S2CCelebratePayload::z,
            CELEBRATION, S2CCelebratePayload::celebration,
            S2CCelebratePayload::new);

    @Override
    public Type<S2CCelebratePayload> type() {
        return TYPE;
    }
}

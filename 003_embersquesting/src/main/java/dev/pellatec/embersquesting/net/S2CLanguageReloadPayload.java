/*
 * Tells the client to reload language data for one namespace, sent as a single UTF-8 string.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells the client to reload language data for the given namespace.
 */
public record S2CLanguageReloadPayload(String namespace) implements CustomPacketPayload {

    public static final Type<S2CLanguageReloadPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "language_reload"));

    /**
     * Map turns the decoded string straight into a payload and reads namespace back out when
     * encoding, so the wire form is just the string.
     */
    public static final StreamCodec<ByteBuf, S2CLanguageReloadPayload> STREAM_CODEC = ByteBufCodecs.STRING_UTF8
            .map(S2CLanguageReloadPayload::new, S2CLanguageReloadPayload::namespace);

    @Override
    public Type<S2CLanguageReloadPayload> type() {
        return TYPE;
    }
}

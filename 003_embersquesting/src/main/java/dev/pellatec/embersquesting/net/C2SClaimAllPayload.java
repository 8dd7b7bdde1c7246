/*
 * Data-free client-to-server packet that only signals a claim-everything request on channel
 * embersquesting:claim_all.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks the server to claim every available reward. Carries no data.
 */
public record C2SClaimAllPayload() implements CustomPacketPayload {

    public static final Type<C2SClaimAllPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "claim_all"));
    /**
     * StreamCodec.unit writes no bytes and returns this one shared instance on every decode. This
     * works because a record with no components has all instances equal.
     */
    public static final StreamCodec<ByteBuf, C2SClaimAllPayload> STREAM_CODEC = StreamCodec.unit(new C2SClaimAllPayload());

    @Override
    public Type<C2SClaimAllPayload> type() {
        return TYPE;
    }
}

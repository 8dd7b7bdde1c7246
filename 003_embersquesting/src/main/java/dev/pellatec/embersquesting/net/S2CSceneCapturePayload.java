/*
 * Sends the client a scene name with its NBT compound, the string first and the tag second.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client scene capture request: the scene {@code name} and its NBT data.
 */
public record S2CSceneCapturePayload(String name, CompoundTag nbt) implements CustomPacketPayload {

    public static final Type<S2CSceneCapturePayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "scene_capture"));

    /**
     * TRUSTED_COMPOUND_TAG reads the compound without the size quota that
     * ByteBufCodecs.COMPOUND_TAG applies, so large scene data is not rejected on decode.
     */
    public static final StreamCodec<ByteBuf, S2CSceneCapturePayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8, S2CSceneCapturePayload::name,
            ByteBufCodecs.TRUSTED_COMPOUND_TAG, S2CSceneCapturePayload::nbt,
            S2CSceneCapturePayload::new);

    @Override
    public Type<S2CSceneCapturePayload> type() {
        return TYPE;
    }
}

/*
 * Client-to-server packet carrying a single flag on channel embersquesting:editor_mode.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Tells the server whether the editor is on or off.
 */
public record C2SEditorModePayload(boolean enabled) implements CustomPacketPayload {

    public static final Type<C2SEditorModePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "editor_mode"));
    /**
     * BOOL.map wraps the one boolean directly, so the whole packet is one byte. map takes the
     * decode-side constructor first and the encode-side accessor second.
     */
    public static final StreamCodec<ByteBuf, C2SEditorModePayload> STREAM_CODEC = ByteBufCodecs.BOOL
        .map(C2SEditorModePayload::new, C2SEditorModePayload::enabled);

    @Override
    public Type<C2SEditorModePayload> type() {
        return TYPE;
    }
}

/*
 * Sends the server's verdict on an edit back to the client as a boolean followed by a chat
 * component.
 */
package dev.pellatec.embersquesting.net;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server verdict on an edit: {@code ok} or not, with a message for the client to show.
 */
public record S2CEditResultPayload(boolean ok, Component message) implements CustomPacketPayload {

    public static final Type<S2CEditResultPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "edit_result"));

    /**
     * The codec is typed on RegistryFriendlyByteBuf because ComponentSerialization.STREAM_CODEC
     * needs registry access to write components. A plain ByteBuf codec would not accept it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CEditResultPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, S2CEditResultPayload::ok,
            ComponentSerialization.STREAM_CODEC, S2CEditResultPayload::message,
            S2CEditResultPayload::new);

    @Override
    public Type<S2CEditResultPayload> type() {
        return TYPE;
    }
}

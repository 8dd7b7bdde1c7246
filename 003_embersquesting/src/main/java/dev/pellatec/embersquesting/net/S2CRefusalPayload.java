/*
 * Tells the client that something was refused, sending a chat component, a quest id and an int
 * reward value in that order.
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
 * Tells the client something was refused: {@code message} explains why, along with
 * the quest id and the {@code reward} it concerns.
 */
public record S2CRefusalPayload(Component message, String questId, int reward)
        implements CustomPacketPayload {

    public static final Type<S2CRefusalPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "refusal"));

    /**
     * The component codec needs a RegistryFriendlyByteBuf, so the whole codec is typed on it.
     * Reward is a variable-length int, so small values such as 2 take one byte.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, S2CRefusalPayload> STREAM_CODEC = StreamCodec.composite(
            ComponentSerialization.STREAM_CODEC, S2CRefusalPayload::message,
            ByteBufCodecs.STRING_UTF8, S2CRefusalPayload::questId,
            ByteBufCodecs.VAR_INT, S2CRefusalPayload::reward,
            S2CRefusalPayload::new);

    @Override
    public Type<S2CRefusalPayload> type() {
        return TYPE;
    }
}

/*
 * Client-to-server packet carrying a quest id and an action key as two plain strings on channel
 * embersquesting:click_action.
 */
package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Runs the click action identified by {@code key} on a quest.
 */
public record C2SClickActionPayload(String questId, String key) implements CustomPacketPayload {

    public static final Type<C2SClickActionPayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "click_action"));
    /**
     * questId is written first and key second. Each has its own VarInt length prefix, so an empty
     * string still decodes as length 0 without shifting the next field.
     */
    public static final StreamCodec<ByteBuf, C2SClickActionPayload> STREAM_CODEC = StreamCodec
        .composite(ByteBufCodecs.STRING_UTF8, C2SClickActionPayload::questId, ByteBufCodecs.STRING_UTF8, C2SClickActionPayload::key,
            C2SClickActionPayload::new);

    @Override
    public Type<C2SClickActionPayload> type() {
        return TYPE;
    }
}

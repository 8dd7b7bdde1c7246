package dev.pellatec.embersquesting.net;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Asks the server to save {@code source} as a template called {@code name}: a chapter when {@code chapter} is true, else a quest.
 */
public record C2SSaveTemplatePayload(String name, String source, boolean chapter) implements CustomPacketPayload {

    public static final Type<C2SSaveTemplatePayload> TYPE = new Type<>(Identifier.fromNamespaceAndPath("embersquesting", "save_template"));
    /**
     * Wire order is name, source, then the chapter flag; false means a quest.
     */
    public static final StreamCodec<ByteBuf, C2SSaveTemplatePayload> STREAM_CODEC = StreamCodec.composite(
        ByteBufCodecs.STRING_UTF8,
        C2SSaveTemplatePayload::name,
        ByteBufCodecs.STRING_UTF8,
        C2SSaveTemplatePayload::source,
        ByteBufCodecs.BOOL,
        C2SSaveTemplatePayload::chapter,
        C2SSaveTemplatePayload::new);

    @Override
    public Type<C2SSaveTemplatePayload> type() {
        return TYPE;
    }
}

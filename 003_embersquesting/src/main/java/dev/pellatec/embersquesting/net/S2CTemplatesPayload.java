/*
 * Sends quest templates to the client: a list of quests and a QuestBook holding the chapter
 * structure. The record is first described as a Codec with "quests" and "chapters" fields, and
 * that Codec becomes the stream codec. The whole payload is therefore written as one encoded value
 * rather than field by field.
 */
package dev.pellatec.embersquesting.net;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client quest templates: a list of quests plus the chapter structure as a
 * {@link QuestBook}, sent through a trusted codec.
 */
public record S2CTemplatesPayload(List<Quest> quests, QuestBook chapters)
        implements CustomPacketPayload {

    public static final Type<S2CTemplatesPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "templates"));

    /**
     * These field names are the keys of the encoded object. Both sides read them through this one
     * codec, so renaming one changes the format for sender and receiver together.
     */
    private static final Codec<S2CTemplatesPayload> CODEC = RecordCodecBuilder.create(
            instance -> instance.group(
                    Quest.CODEC.listOf().fieldOf("quests").forGetter(S2CTemplatesPayload::quests),
                    QuestBook.CODEC.fieldOf("chapters").forGetter(S2CTemplatesPayload::chapters)
            ).apply(instance, S2CTemplatesPayload::new));

    /**
     * FromCodecTrusted skips the NBT size limit that fromCodec applies, so a large template set is
     * still read.
     */
    public static final StreamCodec<ByteBuf, S2CTemplatesPayload> STREAM_CODEC =
            ByteBufCodecs.fromCodecTrusted(CODEC);

    @Override
    public Type<S2CTemplatesPayload> type() {
        return TYPE;
    }
}

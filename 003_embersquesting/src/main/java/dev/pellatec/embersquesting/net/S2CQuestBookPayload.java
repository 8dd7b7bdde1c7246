/*
 * Sends a quest book to the client with the ids of chapters hidden from the receiving player. The
 * book goes through its Codec, and the hidden ids through the string-set codec shared with
 * S2CStagesPayload.
 */
package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.quest.QuestBook;

import io.netty.buffer.ByteBuf;

import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client quest book, plus {@code hiddenChapters}: the chapters hidden from
 * the receiving player.
 */
public record S2CQuestBookPayload(QuestBook book, Set<String> hiddenChapters)
        implements CustomPacketPayload {

    public static final Type<S2CQuestBookPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "quest_book"));

    /**
     * FromCodecTrusted turns QuestBook.CODEC into a stream codec without the NBT size limit that
     * fromCodec applies, so a large book is still read.
     */
    public static final StreamCodec<ByteBuf, S2CQuestBookPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.fromCodecTrusted(QuestBook.CODEC), S2CQuestBookPayload::book,
            S2CStagesPayload.SET_CODEC, S2CQuestBookPayload::hiddenChapters,
            S2CQuestBookPayload::new);

    /** The whole book, with nothing hidden. */
    public S2CQuestBookPayload(QuestBook book) {
        // An empty hidden set encodes as a zero-length list, so no chapter is marked hidden on the
        // client.
        this(book, Set.of());
    }

    @Override
    public Type<S2CQuestBookPayload> type() {
        return TYPE;
    }
}

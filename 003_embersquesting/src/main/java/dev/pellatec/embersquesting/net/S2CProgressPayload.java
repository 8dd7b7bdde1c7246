package dev.pellatec.embersquesting.net;

import dev.pellatec.embersquesting.progress.QuestProgress;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Set;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Server -> client quest state: per-quest {@link QuestProgress} entries and the set of
 * stage flags. {@code full} marks whether the entries form a complete snapshot.
 */
public record S2CProgressPayload(boolean full,
                                 java.util.List<Entry> entries,
                                 java.util.Set<String> stages) implements CustomPacketPayload {

    /** One quest's encoded progress, keyed by its id. */
    public record Entry(String questId, QuestProgress progress) {
        /**
         * Progress travels through its DFU codec. If encoding or decoding a single entry fails,
         * the whole packet fails.
         */
        public static final StreamCodec<ByteBuf, Entry> STREAM_CODEC = StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8, Entry::questId,
                ByteBufCodecs.fromCodec(QuestProgress.CODEC), Entry::progress,
                Entry::new);
    }

    public static final Type<S2CProgressPayload> TYPE = new Type<>(
            Identifier.fromNamespaceAndPath("embersquesting", "progress"));

    /**
     * Stages reuse the shared set codec, so any order is lost on decode. Entries stay as an
     * ordered list.
     */
    public static final StreamCodec<ByteBuf, S2CProgressPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, S2CProgressPayload::full,
            Entry.STREAM_CODEC.apply(ByteBufCodecs.list()), S2CProgressPayload::entries,
            S2CStagesPayload.SET_CODEC, S2CProgressPayload::stages,
            S2CProgressPayload::new);

    @Override
    public Type<S2CProgressPayload> type() {
        return TYPE;
    }
}

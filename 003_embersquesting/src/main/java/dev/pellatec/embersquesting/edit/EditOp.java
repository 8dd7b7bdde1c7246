/*
 * Describes the changes an authoring client can send, as a closed set of records that serialize to
 * one map tagged by an "op" field. Each Kind constant pairs a tag with the map codec of one record
 * type, and CODEC uses that pairing to pick the codec in both directions. Upsert records nest a
 * whole quest, chapter, book or reward table under a single named field. Delete records carry only
 * a string id, and SetRoute carries two ids and an optional route. summary() gives the short text
 * for logging each change.
 */
package dev.pellatec.embersquesting.edit;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.Route;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.Optional;

import net.minecraft.util.StringRepresentable;

/**
 * The operations an authoring client asks the server to apply to its live state.
 *
 * <p>Upserts are <em>full records</em> (the whole quest/chapter/book/table), encoded with the
 * record's own codec.
 */
public sealed interface EditOp {

    /**
     * When encoding, CODEC calls kind() to choose the encoder, writes that kind's serialized name
     * under "op", and merges the record's own fields into the same map. When decoding, it reads
     * "op" first; for example, DeleteQuest("q1") round-trips as {op: "delete_quest", id: "q1"}.
     */
    Codec<EditOp> CODEC = Kind.CODEC.dispatch("op", EditOp::kind, Kind::codec);

    /**
     * Each record must return its own constant here, because dispatch encodes with the codec that
     * this Kind holds.
     */
    Kind kind();

    /** One-line, log-friendly description of the change. */
    String summary();

    record PutQuest(Quest quest) implements EditOp {
        /**
         * The encoded form nests the full quest as {op: "put_quest", quest: {...}}, so the quest's
         * own fields never collide with "op".
         */
        static final MapCodec<PutQuest> CODEC = Quest.CODEC.fieldOf("quest").xmap(PutQuest::new, PutQuest::quest);

        @Override
        public Kind kind() {
            return Kind.PUT_QUEST;
        }

        @Override
        public String summary() {
            return "put quest " + quest.id();
        }
    }

    record DeleteQuest(String id) implements EditOp {
        static final MapCodec<DeleteQuest> CODEC =
                Codec.STRING.fieldOf("id").xmap(DeleteQuest::new, DeleteQuest::id);

        @Override
        public Kind kind() {
            return Kind.DELETE_QUEST;
        }

        @Override
        public String summary() {
            return "delete quest " + id;
        }
    }

    record PutChapter(Chapter chapter) implements EditOp {
        static final MapCodec<PutChapter> CODEC =
                Chapter.CODEC.fieldOf("chapter").xmap(PutChapter::new, PutChapter::chapter);

        @Override
        public Kind kind() {
            return Kind.PUT_CHAPTER;
        }

        @Override
        public String summary() {
            return "put chapter " + chapter.id();
        }
    }

    record DeleteChapter(String id) implements EditOp {
        static final MapCodec<DeleteChapter> CODEC =
                Codec.STRING.fieldOf("id").xmap(DeleteChapter::new, DeleteChapter::id);

        @Override
        public Kind kind() {
            return Kind.DELETE_CHAPTER;
        }

        @Override
        public String summary() {
            return "delete chapter " + id;
        }
    }

    /**
     * Sets the dependency route on the edge {@code (quest ← dep)}, or clears it when {@code route}
     * is empty.
     */
    record SetRoute(String quest, String dep, Optional<Route> route) implements EditOp {
        /**
         * The route key is optional. If it is absent on decode, the result is Optional.empty(),
         * which means clear the route. If the route is empty on encode, the key is left out.
         */
        static final MapCodec<SetRoute> CODEC = RecordCodecBuilder.mapCodec(g -> g.group(
                        Codec.STRING.fieldOf("quest").forGetter(SetRoute::quest),
                        Codec.STRING.fieldOf("dep").forGetter(SetRoute::dep),
                        Route.CODEC.optionalFieldOf("route").forGetter(SetRoute::route))
                .apply(g, SetRoute::new));

        @Override
        public Kind kind() {
            return Kind.SET_ROUTE;
        }

        @Override
        public String summary() {
            // The arrow points from dependency to quest, so SetRoute("b", "a", empty) reads "clear
            // route a -> b".
            return (route.isPresent() ? "set route " : "clear route ") + dep + " -> " + quest;
        }
    }

    record PutBook(Book book) implements EditOp {
        static final MapCodec<PutBook> CODEC = Book.CODEC.fieldOf("book").xmap(PutBook::new, PutBook::book);

        @Override
        public Kind kind() {
            return Kind.PUT_BOOK;
        }

        @Override
        public String summary() {
            return "put book " + book.id();
        }
    }

    record PutTable(RewardTable table) implements EditOp {
        static final MapCodec<PutTable> CODEC =
                RewardTable.CODEC.fieldOf("table").xmap(PutTable::new, PutTable::table);

        @Override
        public Kind kind() {
            return Kind.PUT_TABLE;
        }

        @Override
        public String summary() {
            return "put table " + table.id();
        }
    }

    record DeleteTable(String id) implements EditOp {
        static final MapCodec<DeleteTable> CODEC =
                Codec.STRING.fieldOf("id").xmap(DeleteTable::new, DeleteTable::id);

        @Override
        public Kind kind() {
            return Kind.DELETE_TABLE;
        }

        @Override
        public String summary() {
            return "delete table " + id;
        }
    }

    /** The "op" discriminator the codec dispatches on. */
    enum Kind implements StringRepresentable {
        PUT_QUEST(PutQuest.CODEC),
        DELETE_QUEST(DeleteQuest.CODEC),
        PUT_CHAPTER(PutChapter.CODEC),
        DELETE_CHAPTER(DeleteChapter.CODEC),
        SET_ROUTE(SetRoute.CODEC),
        PUT_BOOK(PutBook.CODEC),
        PUT_TABLE(PutTable.CODEC),
        DELETE_TABLE(DeleteTable.CODEC);

        /**
         * Decoding looks up constants by getSerializedName(), so an "op" value that matches no
         * constant makes the whole decode fail.
         */
        static final Codec<Kind> CODEC = StringRepresentable.fromEnum(Kind::values);

        private final MapCodec<? extends EditOp> codec;

        Kind(MapCodec<? extends EditOp> codec) {
            this.codec = codec;
        }

        MapCodec<? extends EditOp> codec() {
            return codec;
        }

        @Override
        public String getSerializedName() {
            // The wire tag is the constant name in lower case, so SET_ROUTE becomes set_route, and
            // renaming a constant changes the format.
            return name().toLowerCase();
        }
    }
}

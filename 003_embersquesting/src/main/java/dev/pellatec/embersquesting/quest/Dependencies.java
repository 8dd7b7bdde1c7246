/*
 * Records a quest's dependencies as string references in four groups: all, any, exclusive, and a
 * minimum group made of a count plus its own list. A reference is either an id that
 * QuestBook.canonical resolves, or a chapter reference prefixed with chapter:, and both mentions
 * and chapter read that prefix. The codec nests the minimum group as an object with count and of,
 * and create flattens it back into minCount and min.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Stream;

import org.jetbrains.annotations.Nullable;

public record Dependencies(List<String> all, List<String> any, int minCount, List<String> min, List<String> exclusive) {

    public static final String CHAPTER = "chapter:";

    public static final Dependencies EMPTY = new Dependencies(List.of(), List.of(), 0, List.of(), List.of());

    private static final Codec<List<String>> IDS = Codec.STRING.listOf();

    public static final Codec<Dependencies> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            IDS.optionalFieldOf("all", List.of()).forGetter(Dependencies::all),
            IDS.optionalFieldOf("any", List.of()).forGetter(Dependencies::any),
            Min.CODEC.optionalFieldOf("min", Min.NONE)
                    .forGetter(d -> new Min(d.minCount, d.min)),
            IDS.optionalFieldOf("exclusive", List.of()).forGetter(Dependencies::exclusive))
            .apply(instance, (all, any, min, exclusive) -> create(all, any, min, exclusive)));

    /**
     * minCount is not checked, so a record with a count but no min ids still counts as empty.
     */
    public boolean isEmpty() {
        return all.isEmpty() && any.isEmpty() && min.isEmpty() && exclusive.isEmpty();
    }

    /**
     * Concatenates the lists in the order all, any, min, exclusive, keeping duplicates.
     */
    public Stream<String> refs() {
        return Stream.of(all, any, min, exclusive).flatMap(List::stream);
    }

    /**
     * True when any reference resolves to this quest's id, or names its chapter exactly, e.g.
     * chapter:intro for a quest in chapter intro.
     */
    public boolean mentions(QuestBook book, Quest quest) {
        return refs().anyMatch(ref -> quest.id().equals(book.canonical(ref))
                || ref.equals(CHAPTER + quest.chapter()));
    }

    @Nullable
    public static String chapter(String ref) {
        // chapter:intro yields intro; a reference without the prefix yields null.
        return ref.startsWith(CHAPTER) ? ref.substring(CHAPTER.length()) : null;
    }

    public Dependencies map(UnaryOperator<String> ref) {
        // Rewrites every reference in all four lists and keeps minCount unchanged.
        return new Dependencies(all.stream().map(ref).toList(), any.stream().map(ref).toList(), minCount,
                min.stream().map(ref).toList(), exclusive.stream().map(ref).toList());
    }

    private static Dependencies create(List<String> all, List<String> any, Min min, List<String> exclusive) {
        return new Dependencies(all, any, min.count, min.of, exclusive);
    }

    private record Min(int count, List<String> of) {

        static final Min NONE = new Min(0, List.of());

        static final Codec<Min> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                Codec.INT.fieldOf("count").forGetter(Min::count),
                IDS.fieldOf("of").forGetter(Min::of))
                .apply(instance, Min::new));
    }
}

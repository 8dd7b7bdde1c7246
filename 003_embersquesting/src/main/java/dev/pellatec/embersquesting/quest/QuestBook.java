/*
 * Indexes a whole set of quest data by id: chapters, quests, books and reward tables, each in its
 * own map, with lookups over them. Quest references resolve through canonical, which prefers a
 * real quest id and falls back to the alias map. The hidden checks walk from a quest to its
 * chapter, and from the chapter to its book group. Problems are kept in memory only and are not
 * part of the codec.
 */
package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.jetbrains.annotations.Nullable;

public record QuestBook(Map<String, Chapter> chapters,
                        Map<String, Quest> quests,
                        Map<String, String> aliases,
                        List<Problem> problems,
                        Map<String, Book> books,
                        Map<String, RewardTable> tables) {

    /**
     * Default book set, holding a single book under id main; book() falls back to it for unknown
     * ids.
     */
    public static final Map<String, Book> MAIN_ONLY = Map.of("main", Book.of("main"));

    /**
     * Has no chapters, quests, aliases, problems or reward tables.
     */
    public static final QuestBook EMPTY =
            new QuestBook(Map.of(), Map.of(), Map.of(), List.of(), MAIN_ONLY);

    /**
     * Every key is required. Each map except aliases is written as a list of its values and
     * rebuilt with index on decode, so a decoded book always has an empty problem list.
     */
    public static final Codec<QuestBook> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            Chapter.CODEC.listOf().fieldOf("chapters").forGetter(book -> List.copyOf(book.chapters.values())),
            Quest.CODEC.listOf().fieldOf("quests").forGetter(book -> List.copyOf(book.quests.values())),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).fieldOf("aliases").forGetter(QuestBook::aliases),
            Book.CODEC.listOf().fieldOf("books").forGetter(book -> List.copyOf(book.books.values())),
            RewardTable.CODEC.listOf().fieldOf("tables").forGetter(book -> List.copyOf(book.tables.values())))
            .apply(instance, (chapters, quests, aliases, books, tables) -> new QuestBook(
                    index(chapters, Chapter::id), index(quests, Quest::id), aliases, List.of(),
                    index(books, Book::id), index(tables, RewardTable::id))));

    public QuestBook(Map<String, Chapter> chapters, Map<String, Quest> quests, Map<String, String> aliases,
                     List<Problem> problems) {
        this(chapters, quests, aliases, problems, MAIN_ONLY);
    }

    public QuestBook(Map<String, Chapter> chapters, Map<String, Quest> quests, Map<String, String> aliases,
                     List<Problem> problems, Map<String, Book> books) {
        this(chapters, quests, aliases, problems, books, Map.of());
    }

    /**
     * Unknown ids fall back to the main book. The result is null when books has no main entry
     * either.
     */
    public Book book(String id) {
        Book book = books.get(id);
        return book != null ? book : books.get("main");
    }

    /**
     * Keys each value by the given id function, in iteration order. For a duplicate id, the later
     * value replaces the earlier one but keeps the first one's position. The returned map is an
     * unmodifiable view.
     */
    public static <T> Map<String, T> index(Collection<T> values, Function<T, String> id) {
        Map<String, T> map = new LinkedHashMap<>();
        for (T value : values) {
            map.put(id.apply(value), value);
        }
        return Collections.unmodifiableMap(map);
    }

    /**
     * A real quest id wins over an alias with the same name. An alias result is not checked
     * against quests, so quest() returns null for an alias that points nowhere.
     */
    public @Nullable String canonical(String ref) {
        if (quests.containsKey(ref)) {
            return ref;
        }
        return aliases.get(ref);
    }

    /**
     * A chapter is always hidden when its own visibility says so or when its group in its book is
     * marked hidden. A group id not found in the book counts as not hidden.
     */
    public boolean alwaysHidden(Chapter chapter) {
        Book.Group group = book(chapter.book()).groups().get(chapter.group());
        return chapter.visibility() == ChapterVisibility.ALWAYS_HIDDEN
                || group != null && group.hidden();
    }

    /**
     * A quest whose chapter is not indexed is judged on its own visibility alone.
     */
    public boolean alwaysHidden(Quest quest) {
        Chapter chapter = chapters.get(quest.chapter());
        return quest.visibility() == Visibility.ALWAYS_HIDDEN
                || chapter != null && alwaysHidden(chapter);
    }

    public List<Quest> chapterQuests(String chapter) {
        return quests.values().stream().filter(quest -> quest.chapter().equals(chapter)).toList();
    }

    /**
     * Quests whose chapter is missing are left out. The order follows the quests map, as in
     * chapterQuests.
     */
    public List<Quest> bookQuests(String book) {
        return quests.values().stream()
                .filter(quest -> {
                    Chapter chapter = chapters.get(quest.chapter());
                    return chapter != null && chapter.book().equals(book);
                })
                .toList();
    }

    public @Nullable Quest quest(String ref) {
        String id = canonical(ref);
        return id == null ? null : quests.get(id);
    }
}

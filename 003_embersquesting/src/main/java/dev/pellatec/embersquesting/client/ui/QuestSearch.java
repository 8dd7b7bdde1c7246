package dev.pellatec.embersquesting.client.ui;

import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Visibility;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.content.LabelContent;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/**
 * Reading quest books in bulk: the search and the cross-chapter to-do. Both respect quest visibility, so neither reveals what a hidden
 * quest conceals.
 */
final class QuestSearch {

    /** States listed in the to-do, in group order. */
    private static final List<QuestState> TODO = List.of(QuestState.COMPLETED, QuestState.IN_PROGRESS, QuestState.AVAILABLE);

    private QuestSearch() {
    }

    /**
     * Quests in a chapter matching the query, by chapter order, title matches first, then by title. Visible quests match on title and
     * description, hidden ones only on their unknown text.
     */
    static List<Quest> find(QuestBook book, String query, Function<Quest, QuestState> states) {
        // The query is trimmed and lowercased with the root locale, so matching does not depend on
        // the user's locale.
        var needle = query.trim().toLowerCase(Locale.ROOT);
        if (needle.isEmpty()) {
            return List.of();
        }
        var order = Comparator.comparingInt((Quest q) -> {
            var chapter = book.chapters().get(q.chapter());
            // Quests whose chapter is missing would sort last, but the filter below already
            // removes them.
            return chapter == null ? Integer.MAX_VALUE : chapter.order();
        });
        return book.quests().values().stream()
            .filter(q -> book.chapters().containsKey(q.chapter()))
            .filter(q -> visible(q, states.apply(q))
                ? matches(Description.title(q), q.description(Description.revealed(q)), needle)
                : Description.unknown(q, states.apply(q)) && q.unknown()
                    .filter(text -> matches(text.title().isBlank() ? Component.empty() : Description.legacy(text.title()), text.description(), needle))
                    .isPresent())
            .sorted(order
                // Title matches before description matches.
                .thenComparing(q -> !title(q, states.apply(q)).toLowerCase(Locale.ROOT).contains(needle))
                .thenComparing(q -> title(q, states.apply(q))))
            .toList();
    }

    private static String title(Quest quest, QuestState state) {
        return Description.title(quest, state).getString();
    }

    /**
     * Cross-chapter to-do: {@code state → quests}, ordered by book and chapter. {@code hiddenChapter} tells whether a chapter is to be
     * left out.
     */
    static Map<QuestState, List<Quest>> todo(QuestBook book, Function<Quest, QuestState> states, Predicate<String> hiddenChapter) {
        var along = Comparator
            .comparingInt((Chapter c) -> book.book(c.book()).order()).thenComparing(c -> book.book(c.book()).id())
            .thenComparingInt(Chapter::order).thenComparing(Chapter::id);
        Map<QuestState, List<Quest>> groups = new LinkedHashMap<>();
        for (var state : TODO) {
            var quests = book.quests().values().stream()
                // Visible quests of this state in a shown chapter that aren't always hidden.
                .filter(q -> states.apply(q) == state
                    && book.chapters().containsKey(q.chapter())
                    && !hiddenChapter.test(q.chapter())
                    && !book.alwaysHidden(q)
                    && visible(q, state))
                .sorted(Comparator.comparing(q -> book.chapters().get(q.chapter()), along))
                .toList();
            if (!quests.isEmpty()) {
                groups.put(state, quests);
            }
        }
        return groups;
    }

    /** Whether the shown chapters span more than one book. */
    static boolean manyBooks(QuestBook book, Predicate<String> hiddenChapter) {
        return book.chapters().values().stream()
            .filter(c -> !book.alwaysHidden(c) && !hiddenChapter.test(c.id()))
            .map(c -> book.book(c.book()).id())
            .distinct()
            .count() > 1;
    }

    /** "Chapter" for a single book, "Chapter in Book" when there are several. */
    static Component where(QuestBook book, Chapter chapter, boolean books) {
        var title = plain(chapter.title());
        return books
            ? Component.translatable("embersquesting.ui.chapter_in_book", title, BookTabs.title(book.book(chapter.book())).getString())
            : Component.literal(title);
    }

    static boolean visible(Quest quest, QuestState state) {
        // Quests that are not fully visible are hidden only while they are locked.
        return quest.visibility() == Visibility.FULL || state != QuestState.LOCKED;
    }

    /** Whether the title or a description line contains the needle; label content is searched by its text. */
    private static boolean matches(Component title, List<Either<String, Content>> description, String needle) {
        if (title.getString().toLowerCase(Locale.ROOT).contains(needle)) {
            return true;
        }
        return description.stream()
            .map(line -> line.map(text -> text, content -> content instanceof LabelContent t ? t.text() : ""))
            .anyMatch(line -> plain(line).toLowerCase(Locale.ROOT).contains(needle));
    }

    /** Formatted text as a plain string. */
    static String plain(String text) {
        return Description.legacy(text).getString();
    }
}

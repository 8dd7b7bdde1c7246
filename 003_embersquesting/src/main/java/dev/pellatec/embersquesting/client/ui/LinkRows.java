/*
 * works out the rows the link picker offers without touching any UI. shown decides whether a quest
 * may be listed at all. groups filters the quests by visibility and search text, sorts them by
 * chapter, and buckets them per chapter. input tells whether a task takes what the linked block
 * supplies. Quest states, hidden chapters, and titles come in as functions, so the caller supplies
 * the client's data.
 */
package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Task;
import dev.pellatec.embersquesting.quest.tasks.ConditionedTask;
import dev.pellatec.embersquesting.quest.tasks.EnergyTask;
import dev.pellatec.embersquesting.quest.tasks.FluidTask;
import dev.pellatec.embersquesting.quest.tasks.ItemTask;
import dev.pellatec.embersquesting.quest.tasks.ResourceTask;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;

/** the grouped, searchable list the link picker offers, as a pure function. */
public final class LinkRows {
    private LinkRows() {}

    /** whether the quest's chapter exists and isn't hidden, and the quest itself is visible. */
    public static boolean shown(QuestBook book, Quest quest, @Nullable QuestState state,
                                Predicate<String> hiddenChapter) {
        // all four checks must pass; a quest whose chapter id is missing from the book is dropped
        // here, so groups never looks up a null chapter.
        return book.chapters().containsKey(quest.chapter())
                && !hiddenChapter.test(quest.chapter())
                && !book.alwaysHidden(quest)
                && QuestSearch.visible(quest, state);
    }

    /** visible quests matching {@code query}, grouped by chapter in reading order. */
    static Map<Chapter, List<Quest>> groups(QuestBook book, String query,
                                            Function<Quest, QuestState> states,
                                            Predicate<String> hiddenChapter,
                                            Function<Quest, String> titles) {
        // the query is trimmed and lowercased; a blank query matches every shown quest.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        // chapters sort by their book's order, then book id, then chapter order, then chapter id.
        // Two books both at order 0 fall back to their ids, and their chapters follow the chapter
        // order within each book.
        Comparator<Chapter> order = Comparator
                .<Chapter>comparingInt(c -> book.book(c.book()).order())
                .thenComparing(c -> book.book(c.book()).id())
                .thenComparingInt(Chapter::order)
                .thenComparing(Chapter::id);
        // a LinkedHashMap keeps the chapters in the sorted order they were first met, which is the
        // order the picker draws the groups in.
        Map<Chapter, List<Quest>> groups = new LinkedHashMap<>();
        book.quests().values().stream()
                .filter(q -> shown(book, q, states.apply(q), hiddenChapter))
                .filter(q -> needle.isEmpty()
                        || q.id().toLowerCase(Locale.ROOT).contains(needle)
                        || titles.apply(q).toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparing(q -> book.chapters().get(q.chapter()), order))
                .forEach(q -> groups.computeIfAbsent(
                        book.chapters().get(q.chapter()), c -> new ArrayList<>()).add(q));
        return groups;
    }

    /** whether the linked block can feed this task, so the picker can say so. */
    static boolean input(Task task) {
        // a ConditionedTask is judged by the task it wraps, one level deep.
        Task inner = task instanceof ConditionedTask conditioned ? conditioned.inner() : task;
        // energy and resource tasks always count as input; item and fluid tasks count only in
        // CONSUME mode.
        return inner instanceof EnergyTask
                || inner instanceof ResourceTask
                || inner instanceof ItemTask item && item.mode() == ItemTask.Mode.CONSUME
                || inner instanceof FluidTask fluid && fluid.mode() == ItemTask.Mode.CONSUME;
    }
}

package dev.pellatec.embersquesting.progress;

import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.ProgressionMode;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Stateless evaluation of quest completion, lock state and chapter
 * completeness, computed from the authored {@link QuestBook} and the
 * progress handed in.
 *
 * <p>Dependency tokens are resolved here: chapter tokens mean the chapter is
 * complete, an unknown {@code done/<tag>} token counts as met, and anything
 * else is a quest id (treated as incomplete if unknown).
 */
public final class Progression {
    /** Prefix of dependency tokens that count as met when no quest has that id. */
    public static final String DONE = "done/";

    private Progression() {}

    /** State of a quest without a viewer, so never {@link QuestState#CLAIMED}. */
    public static QuestState state(QuestBook book, OwnerProgress progress, Quest quest) {
        return state(book, progress, quest, null);
    }

    /** Full state, including {@link QuestState#CLAIMED} for this viewer. */
    public static QuestState state(QuestBook book, OwnerProgress progress, Quest quest,
            @Nullable UUID viewer) {
        return state(book, ProgressLookup.of(progress), quest, viewer);
    }

    /**
     * {@link #state(QuestBook, OwnerProgress, Quest, UUID)} for an arbitrary
     * progress lookup.
     */
    public static QuestState state(QuestBook book, ProgressLookup lookup, Quest quest,
            @Nullable UUID viewer) {
        // The entry comes from whichever owner record the lookup picks for this quest, so team and
        // solo quests can read different owners.
        QuestProgress entry = lookup.forQuest(quest).get(quest.id());
        // Completion wins over everything else: a completed quest is never reported as locked or
        // failed, even if its dependencies later become unmet.
        if (entry != null && entry.completed) {
            return viewer != null && entry.claimedBy.contains(viewer)
                    ? QuestState.CLAIMED : QuestState.COMPLETED;
        }
        // Free mode skips dependency locking entirely (all quests start open).
        if (quest.mode() != ProgressionMode.FREE && !depsMet(book, lookup, quest.deps())) {
            return QuestState.LOCKED;
        }
        // A fail whose retry rule blocks keeps the quest FAILED.
        if (entry != null && entry.failedAt >= 0
                && quest.fail().map(f -> f.retry().blocks()).orElse(false)) {
            return QuestState.FAILED;
        }
        // With no entry at all the quest is AVAILABLE, since nothing has been accepted or
        // progressed.
        return entry != null && entry.started()
                ? QuestState.IN_PROGRESS : QuestState.AVAILABLE;
    }

    /** Every clause of {@code deps} is satisfied (tasks are a separate question). */
    public static boolean depsMet(QuestBook book, OwnerProgress progress, Dependencies deps) {
        return depsMet(book, ProgressLookup.of(progress), deps);
    }

    public static boolean depsMet(QuestBook book, ProgressLookup lookup, Dependencies deps) {
        // Clauses are combined with AND: all, any, min and exclusive must each pass. Empty all and
        // min lists pass trivially.
        for (String token : deps.all()) {
            if (!done(book, lookup, token)) return false;
        }
        // An empty any list imposes no condition rather than failing, which is why it is checked
        // for emptiness first.
        if (!deps.any().isEmpty()
                && deps.any().stream().noneMatch(token -> done(book, lookup, token))) {
            return false;
        }
        long met = deps.min().stream().filter(token -> done(book, lookup, token)).count();
        // For example, with three min tokens of which two are done and a minCount of 3, the quest
        // stays locked.
        if (met < deps.minCount()) return false;
        // exclusive: any of them done locks the quest.
        return deps.exclusive().stream().noneMatch(token -> done(book, lookup, token));
    }

    /** Every counted quest in the collection is complete (see {@link #counted}). */
    public static boolean chapterComplete(QuestBook book, ProgressLookup lookup,
            Collection<Quest> quests) {
        return chapterComplete(book, lookup, quests, new HashSet<>());
    }

    private static boolean chapterComplete(QuestBook book, ProgressLookup lookup,
            Collection<Quest> quests, Set<String> resolving) {
        List<Quest> counted = counted(book, lookup, quests, resolving);
        // A chapter with no counted quests is never complete, so an empty or fully hidden chapter
        // cannot satisfy a chapter token.
        return !counted.isEmpty()
                && counted.stream().allMatch(quest -> done(book, lookup, quest.id()));
    }

    /**
     * The quests whose completion counts toward a chapter: those that are not
     * always hidden and not blocked; of these the required ones, or all of
     * them when none is required.
     */
    public static List<Quest> counted(QuestBook book, ProgressLookup lookup,
            Collection<Quest> quests) {
        return counted(book, lookup, quests, new HashSet<>());
    }

    private static List<Quest> counted(QuestBook book, ProgressLookup lookup,
            Collection<Quest> quests, Set<String> resolving) {
        // One memo per call, shared by every quest in the collection, so a dependency blocked for
        // one quest is not re-evaluated for the next.
        Map<String, Boolean> blocked = new HashMap<>();
        List<Quest> open = quests.stream()
                .filter(quest -> !book.alwaysHidden(quest)
                        && !blocked(book, lookup, quest.id(), blocked, resolving))
                .toList();
        List<Quest> required = open.stream().filter(quest -> !quest.optional()).toList();
        // Optional quests only count when the chapter has no required open quest at all.
        return required.isEmpty() ? open : required;
    }

    /**
     * The token can never be satisfied: it names a chapter not in the book or
     * an unknown quest, or the quest has an {@code exclusive} dependency
     * already done, or its remaining dependencies are blocked. Results are
     * memoized per evaluation.
     */
    private static boolean blocked(QuestBook book, ProgressLookup lookup, String id,
            Map<String, Boolean> memo, Set<String> resolving) {
        String chapter = Dependencies.chapter(id);
        // Chapter tokens are blocked only when the chapter is missing; an existing chapter is
        // never treated as blocked here, even if it can never complete.
        if (chapter != null) return !book.chapters().containsKey(chapter);
        Boolean known = memo.get(id);
        if (known != null) return known;
        Quest quest = book.quests().get(id);
        // An unknown id is blocked unless it carries the done/ prefix, matching how done treats
        // such tokens as met.
        if (quest == null) return !id.startsWith(DONE);
        // A completed or free-mode quest can always be reached, so its own dependencies are not
        // examined.
        if (done(book, lookup, id) || quest.mode() == ProgressionMode.FREE) {
            return false;
        }
        // Seeding false before recursing stops dependency cycles: a quest reached again
        // mid-resolution reads as not blocked instead of recursing forever.
        memo.put(id, false); // already being resolved up the chain
        Dependencies deps = quest.deps();
        // Exclusive uses done rather than blocked because a completed exclusive dependency is a
        // permanent lock, while the other clauses fail only if their tokens can never be met.
        boolean result = deps.exclusive().stream()
                .anyMatch(ref -> done(book, lookup, ref, resolving))
                || deps.all().stream().anyMatch(ref -> blocked(book, lookup, ref, memo, resolving))
                || (!deps.any().isEmpty()
                    && deps.any().stream().allMatch(ref -> blocked(book, lookup, ref, memo, resolving)))
                || deps.min().stream()
                    .filter(ref -> !blocked(book, lookup, ref, memo, resolving))
                    .count() < deps.minCount();
        // The provisional false is overwritten here, so later lookups in the same evaluation see
        // the real answer.
        memo.put(id, result);
        return result;
    }

    /**
     * Quests that {@code done} actually unlocked: they mention {@code done},
     * their dependencies are unmet with {@code done}'s own entry forgotten, and
     * they now read as available (or in progress in flexible mode).
     */
    public static List<Quest> unlockedBy(QuestBook book, ProgressLookup lookup, Quest done) {
        // A repeat completion already cleared every gate — nothing just opened.
        QuestProgress entry = lookup.forQuest(done).get(done.id());
        // Comparing with 1 leaves the first completion through, since that completion is the one
        // that may have opened new quests.
        if (entry != null && entry.completions > 1) return List.of();

        // Dependencies are rechecked with the completed quest removed, so only quests that were
        // locked purely because of it are returned.
        ProgressLookup without = without(lookup, done);
        return book.quests().values().stream()
                .filter(quest -> quest.deps().mentions(book, done))
                .filter(quest -> quest.mode() != ProgressionMode.FREE
                        && !depsMet(book, without, quest.deps()))
                .filter(quest -> {
                    // The state is evaluated with the real lookup, so a quest still held back by
                    // other unmet dependencies is excluded.
                    QuestState state = state(book, lookup, quest, null);
                    return state == QuestState.AVAILABLE || (state == QuestState.IN_PROGRESS
                            && quest.mode() == ProgressionMode.FLEXIBLE);
                })
                .toList();
    }

    /** A lookup reading the same as {@code lookup} except {@code hidden} is absent. */
    private static ProgressLookup without(ProgressLookup lookup, Quest hidden) {
        // The map is copied so that removing the entry leaves the real owner's progress untouched.
        Map<String, QuestProgress> quests =
                new HashMap<>(lookup.forQuest(hidden).quests);
        quests.remove(hidden.id());
        OwnerProgress stripped = new OwnerProgress(quests);
        return new ProgressLookup() {
            @Override
            public OwnerProgress forQuest(Quest q) {
                // Only this quest is redirected to the stripped record; every other quest and
                // chapter reads the original lookup.
                return q.id().equals(hidden.id()) ? stripped : lookup.forQuest(q);
            }

            @Override
            public OwnerProgress forChapter(Chapter chapter) {
                return lookup.forChapter(chapter);
            }

            @Override
            public Set<String> stages() {
                return lookup.stages();
            }
        };
    }

    /** Does the world read as satisfying {@code token}? Chapters complete transitively. */
    public static boolean done(QuestBook book, ProgressLookup lookup, String token) {
        return done(book, lookup, token, new HashSet<>());
    }

    private static boolean done(QuestBook book, ProgressLookup lookup, String token,
            Set<String> resolving) {
        String chapter = Dependencies.chapter(token);
        if (chapter != null) {
            // A chapter already being resolved up the chain counts as not done, which breaks
            // cycles between chapters that depend on each other.
            if (!resolving.add(chapter)) return false; // cycle guard
            boolean result = chapterComplete(book, lookup, book.chapterQuests(chapter), resolving);
            // The chapter is removed after evaluation, so siblings may resolve the same chapter
            // again; the guard only covers the current path.
            resolving.remove(chapter);
            return result;
        }
        Quest quest = book.quests().get(token);
        if (quest == null) return token.startsWith(DONE);
        QuestProgress entry = lookup.forQuest(quest).get(token);
        // Checking completions as well as the flag means a quest with a recorded completion stays
        // done even when the completed flag is false.
        return entry != null && (entry.completed || entry.completions > 0);
    }
}

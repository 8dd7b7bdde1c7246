package dev.pellatec.embersquesting.edit;

import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Reveal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Dependency bookkeeping for edits: reference detachment and cycle checks.
 */
public final class Requirements {

    private Requirements() {
    }

    /**
     * Ops detaching the given quests (alias-resolvable) and every quest of the given chapters
     * from each surviving quest's dependencies, reveal list and routes. Removed refs drop out
     * of all, any, min and exclusive; the min count is clamped to the surviving min refs when
     * any were removed. Only quests that actually change produce ops.
     */
    public static List<EditOp> detach(QuestBook book, Collection<String> quests, Collection<String> chapters) {
        Set<String> gone = new HashSet<>();
        // Ids that do not resolve are dropped, so an unknown id detaches nothing.
        quests.stream().map(book::canonical).filter(Objects::nonNull).forEach(gone::add);
        for (Quest quest : book.quests().values()) {
            if (chapters.contains(quest.chapter())) {
                gone.add(quest.id());
            }
        }
        Predicate<String> keep = ref -> {
            // A ref that names a whole chapter is judged by that chapter; a ref that names a quest
            // is judged by its canonical id.
            String raw = Dependencies.chapter(ref);
            return raw == null
                    ? !gone.contains(book.canonical(ref))
                    : !chapters.contains(raw);
        };
        List<EditOp> ops = new ArrayList<>();
        for (Quest q : book.quests().values()) {
            // Removed quests get no ops of their own; only the survivors are rewritten.
            if (gone.contains(q.id())) {
                continue;
            }
            Dependencies d = q.deps();
            Reveal r = q.reveal();
            List<String> min = d.min().stream().filter(keep).toList();
            // The count changes only when some min refs were removed. For example, 3 of 4 min refs
            // with one removed gives min(3, 3) = 3; with two removed it gives 2.
            int count = min.size() == d.min().size()
                    ? d.minCount()
                    : Math.min(d.minCount(), min.size());
            Quest kept = q.withDeps(new Dependencies(
                            d.all().stream().filter(keep).toList(),
                            d.any().stream().filter(keep).toList(),
                            count, min,
                            d.exclusive().stream().filter(keep).toList()))
                    .withReveal(new Reveal(
                            r.hideText(), r.untilTasks(), r.hideLock(), r.untilComplete(),
                            r.untilDepsVisible(), r.untilQuests().stream().filter(keep).toList(), r.lines()));
            for (String dep : q.routes().keySet()) {
                if (!keep.test(dep)) {
                    kept = kept.withRoute(dep, Optional.empty());
                }
            }
            // Compares with the original, so unchanged quests add no op.
            if (!kept.equals(q)) {
                ops.add(new EditOp.PutQuest(kept));
            }
        }
        return ops;
    }

    /**
     * Whether adding a dependency from {@code quest} on {@code dep} would
     * close a cycle — true if the dependency is the quest itself or reaches it
     * through all, any or min dependencies of the quests the book knows about.
     */
    public static boolean cycles(QuestBook book, String quest, String dep) {
        String target = book.canonical(dep);
        // The check starts at the new dependency and searches for the quest itself. A dependency
        // that does not resolve cannot close a cycle.
        return target != null && reaches(book, target, quest, new HashSet<>());
    }

    private static boolean reaches(QuestBook book, String id, String target, Set<String> seen) {
        // The target is checked before the seen set, so reaching the quest is found even along a
        // path already visited.
        if (id.equals(target)) {
            return true;
        }
        Quest quest = book.quests().get(id);
        // The seen set stops the search from looping on cycles already in the book and from
        // walking shared branches twice.
        if (quest == null || !seen.add(id)) {
            return false;
        }
        Dependencies deps = quest.deps();
        // Exclusive refs and chapter-wide refs are not followed. A ref that does not resolve
        // through canonical is skipped.
        return Stream.of(deps.all(), deps.any(), deps.min()).flatMap(List::stream)
                .map(book::canonical)
                .anyMatch(next -> next != null && reaches(book, next, target, seen));
    }
}

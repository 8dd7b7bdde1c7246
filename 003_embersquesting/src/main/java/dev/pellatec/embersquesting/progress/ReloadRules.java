package dev.pellatec.embersquesting.progress;

import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Quest-book reload reconciliation over the progress store:
 * <ul>
 *   <li><b>alias-first</b> ({@link QuestBook#aliases()}): ids the book no
 *       longer has but aliases are folded into their targets before the
 *       signature check.</li>
 *   <li><b>signature reset</b>: a quest whose task signature changed resets
 *       its task units and start state.</li>
 *   <li><b>purge</b>: ids the book cannot resolve are dropped unless kept
 *       by the given set.</li>
 * </ul>
 */
public final class ReloadRules {
    private ReloadRules() {}

    public static void apply(ProgressStore store, QuestBook book) {
        for (var e : store.owners().entrySet()) {
            UUID owner = e.getKey();
            var quests = e.getValue().quests;

            // Alias-first: fold superseded ids into their targets BEFORE the
            // signature check.
            for (String key : List.copyOf(quests.keySet())) {
                String target = book.aliases().get(key);
                // Aliases only apply to ids the book no longer defines; a live quest id keeps its
                // own progress even if it also has an alias.
                if (book.quests().containsKey(key) || target == null) continue;
                QuestProgress moved = quests.remove(key);
                QuestProgress existing = quests.get(target);
                if (existing == null) quests.put(target, moved);
                else merge(existing, moved, book.quests().get(target).taskSignature());
                store.markDirty(owner, key);
                store.markDirty(owner, target);
            }

            for (var entry : quests.entrySet()) {
                Quest quest = book.quests().get(entry.getKey());
                if (quest == null) continue;
                QuestProgress p = entry.getValue();
                String sig = quest.taskSignature();
                // A matching signature leaves progress untouched; completion, claims and counters
                // are never reset by this step.
                if (p.signature.equals(sig)) continue;
                p.tasks = new long[quest.tasks().size()];
                p.signature = sig;
                p.accepted = false;
                p.startedAt = -1;
                p.startedBy = null;
                p.failFired.clear();
                store.markDirty(owner, quest.id());
            }
        }
    }

    /**
     * Drops progress for ids the book cannot resolve, unless the id itself or
     * the part before its first {@code /} is in {@code keepModIds}.
     * {@code *} in {@code keepModIds} keeps everything.
     *
     * @return the number of entries removed
     */
    public static int purge(ProgressStore store, QuestBook book, Set<String> keepModIds) {
        // The wildcard short-circuits before any owner is visited, so nothing is removed or marked
        // dirty.
        if (keepModIds.contains("*")) return 0;
        int removed = 0;
        for (var e : store.owners().entrySet()) {
            var quests = e.getValue().quests;
            for (String key : List.copyOf(quests.keySet())) {
                int slash = key.indexOf('/');
                if (book.canonical(key) == null
                        && !keepModIds.contains(key)
                        && !(slash > 0 && keepModIds.contains(key.substring(0, slash)))) {
                    quests.remove(key);
                    store.markDirty(e.getKey(), key);
                    removed++;
                }
            }
        }
        return removed;
    }

    /** Folds {@code from} into {@code into}; shared by alias migration and team joins. */
    static void merge(QuestProgress into, QuestProgress from, String sig) {
        // Same signature: units are combined by taking the larger value per slot, so for [3,1] and
        // [2,5,4] the result is [3,5,4].
        if (into.signature.equals(from.signature)) {
            long[] tasks = new long[Math.max(into.tasks.length, from.tasks.length)];
            for (int i = 0; i < tasks.length; i++) {
                tasks[i] = Math.max(i < into.tasks.length ? into.tasks[i] : 0,
                        i < from.tasks.length ? from.tasks[i] : 0);
            }
            into.tasks = tasks;
        } else if (from.signature.equals(sig)) {
            into.tasks = from.tasks;
            into.signature = from.signature;
        }
        into.completed |= from.completed;
        into.completions = Math.max(into.completions, from.completions);
        into.claimedBy.addAll(from.claimedBy);
        into.autoClaimedBy.addAll(from.autoClaimedBy);
        into.teamClaimed |= from.teamClaimed;
        into.teamAutoClaimed |= from.teamAutoClaimed;
        // Completion flags only ever turn on and counts only grow, so merging never undoes a
        // completion or claim.
        into.completedAt = Math.max(into.completedAt, from.completedAt);
    }
}

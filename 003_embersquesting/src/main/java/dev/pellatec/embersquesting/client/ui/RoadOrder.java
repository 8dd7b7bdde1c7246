/*
 * Sorts quests topologically: each quest counts its incoming non-exclusive dependencies, then
 * quests are drawn one at a time from three position-sorted pools (ready, then unseen, then
 * blocked), and each pick lowers its children's counts.
 */
package dev.pellatec.embersquesting.client.ui;

import dev.pellatec.embersquesting.quest.Quest;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** Orders quests after their non-exclusive dependencies, by map position, with unseen quests held back. */
final class RoadOrder {

    /**
     * The id tiebreak stops the TreeSets from merging two quests that sit at the same position.
     */
    private static final Comparator<Quest> POSITION =
            Comparator.comparingDouble(Quest::x).thenComparingDouble(Quest::y).thenComparing(Quest::id);

    private RoadOrder() {}

    /** A dependency cycle is broken by taking the first blocked quest by position. */
    static List<Quest> order(List<Quest> quests, List<MapMath.Dep> deps, Set<String> unseen) {
        var waiting = new HashMap<String, Integer>();
        var children = new HashMap<String, List<String>>();
        quests.forEach(quest -> waiting.put(quest.id(), 0));
        // A dependency reaches the counts only when both of its ends are in the list, so a link to
        // an outside quest never blocks.
        for (var dep : deps) if (dep.link() != MapMath.Link.EXCLUSIVE
                && waiting.containsKey(dep.from()) && waiting.containsKey(dep.to())) {
            waiting.merge(dep.to(), 1, Integer::sum);
            children.computeIfAbsent(dep.from(), k -> new ArrayList<>()).add(dep.to());
        }

        var byId = new HashMap<String, Quest>();
        quests.forEach(quest -> byId.put(quest.id(), quest));
        var ready = new TreeSet<>(POSITION);
        var late = new TreeSet<>(POSITION);
        var blocked = new TreeSet<>(POSITION);
        for (var quest : quests) (waiting.get(quest.id()) != 0 ? blocked
                : unseen.contains(quest.id()) ? late : ready).add(quest);

        var order = new ArrayList<Quest>();
        while (!ready.isEmpty() || !late.isEmpty() || !blocked.isEmpty()) {
            // A quest is drawn from the blocked pool only once both other pools are empty, which
            // is how a cycle gets broken.
            var next = !ready.isEmpty() ? ready.pollFirst()
                    : !late.isEmpty() ? late.pollFirst() : blocked.pollFirst();
            order.add(next);
            for (var child : children.getOrDefault(next.id(), List.of())) {
                var quest = byId.get(child);
                // The remove check stops a quest already drawn from the blocked pool from being
                // queued a second time.
                if (waiting.merge(child, -1, Integer::sum) == 0
                        && blocked.remove(quest)) (unseen.contains(child) ? late : ready).add(quest);
            }
        }
        return order;
    }
}

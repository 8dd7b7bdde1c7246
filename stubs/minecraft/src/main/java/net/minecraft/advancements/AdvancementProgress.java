// Stand-in for Minecraft's AdvancementProgress: which criteria are done.
package net.minecraft.advancements;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdvancementProgress {
    private final Set<String> criteria;
    private final Set<String> done = new HashSet<>();

    public AdvancementProgress(Set<String> criteria) { this.criteria = criteria; }

    /**
     * Needs every criterion done, whereas the game needs only one criterion from each requirement
     * group.
     */
    public boolean isDone() { return done.containsAll(criteria); }
    public boolean grantProgress(String criterion) { return criteria.contains(criterion) && done.add(criterion); }
    public CriterionProgress getCriterion(String criterion) {
        return criteria.contains(criterion) ? new CriterionProgress(done.contains(criterion)) : null;
    }
    public Iterable<String> getRemainingCriteria() {
        Set<String> left = new LinkedHashSet<>(criteria);
        left.removeAll(done);
        return left;
    }
}

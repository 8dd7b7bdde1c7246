package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.quest.Decoration;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/** The editor's current selection: quests by id and decorations. One quest id is the primary;
 * it is kept pointing at a selected id whenever the id set changes. */
public final class Selection {
    /**
     * Insertion order matters: when the primary leaves, the earliest-added remaining id becomes
     * the new primary.
     */
    private final Set<String> ids = new LinkedHashSet<>();
    private final Set<Decoration> decorations = new LinkedHashSet<>();
    private @Nullable String primary;

    public Set<String> ids() { return Collections.unmodifiableSet(this.ids); }

    public @Nullable String primary() { return this.primary; }

    public boolean contains(String id) { return this.ids.contains(id); }

    public boolean isEmpty() { return this.ids.isEmpty(); }

    /**
     * True only when neither quests nor decorations are selected; isEmpty looks at quests alone.
     */
    public boolean none() { return this.ids.isEmpty() && this.decorations.isEmpty(); }

    public Set<Decoration> decorations() { return Collections.unmodifiableSet(this.decorations); }

    public boolean has(Decoration decoration) { return this.decorations.contains(decoration); }

    /** Selects only this quest, which becomes the primary. */
    public void select(String id) {
        // Decorations clear too, so a single quest click never leaves a mixed selection.
        this.decorations.clear();
        this.ids.clear();
        this.ids.add(id);
        this.primary = id;
    }

    /** Flips a quest's membership. Removing the primary re-anchors onto another. */
    public void toggle(String id) {
        // A removed id re-anchors only if it was the primary; an added id always becomes the
        // primary.
        if (this.ids.remove(id)) {
            this.fixPrimary();
        } else {
            this.ids.add(id);
            this.primary = id;
        }
    }

    /** Selects only this decoration; quests clear. */
    public void select(Decoration decoration) {
        this.clear();
        this.decorations.add(decoration);
    }

    /** Flips a decoration's membership. */
    public void toggle(Decoration decoration) {
        if (!this.decorations.remove(decoration)) this.decorations.add(decoration);
    }

    /**
     * Decoration changes never touch the quest ids or the primary.
     */
    public void addDecorations(Collection<Decoration> add) { this.decorations.addAll(add); }

    public void retainDecorations(Collection<Decoration> keep) { this.decorations.retainAll(keep); }

    /** Replaces a selected decoration with its new form; the primary is left alone. */
    public void moved(Decoration from, Decoration to) {
        // Nothing is added when the old form was not selected, so a move of an unselected
        // decoration stays unselected.
        if (this.decorations.remove(from)) this.decorations.add(to);
    }

    /** Re-anchor on an id already in the selection. */
    public void focus(String id) {
        // An id outside the selection is ignored, keeping the primary always within the id set or
        // null.
        if (this.ids.contains(id)) this.primary = id;
    }

    /** Keeps the anchoring of the existing selection, and only picks one when there was none. */
    public void addAll(Collection<String> add) {
        this.ids.addAll(add);
        this.fixPrimary();
    }

    public void retain(Collection<String> keep) {
        this.ids.retainAll(keep);
        this.fixPrimary();
    }

    public void clear() {
        this.decorations.clear();
        this.ids.clear();
        this.primary = null;
    }

    /**
     * Leaves a valid primary alone; otherwise takes the first id in insertion order, or null when
     * no ids remain.
     */
    private void fixPrimary() {
        if (this.primary == null || !this.ids.contains(this.primary)) {
            this.primary = this.ids.isEmpty() ? null : this.ids.iterator().next();
        }
    }
}

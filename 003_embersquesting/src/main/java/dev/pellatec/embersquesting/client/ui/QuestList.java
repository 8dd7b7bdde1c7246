/*
 * Builds and refreshes the quest log's browse list. build clears the list, orders the quests by
 * position, and makes one row per quest from the theme's template or by hand. It records each row,
 * with the divider placed before it, in a map that keeps the order the rows were added. update
 * then walks that map to set each row's state class, selection, icon, title and status text, and
 * whether it is visible under the filter. build has to run before update; until it does, update
 * finds no rows and only hides the no-match line.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * The log's browse list: one row per quest, ordered by quest coordinates.
 */
final class QuestList {
    /**
     * Indexed by QuestState.ordinal(), so the first six entries must follow the enum's declaration
     * order; "eq_unknown" is never reached by ordinal and is only added by name for unknown
     * quests.
     */
    private static final String[] STATES =
            {"eq_locked", "eq_available", "eq_in_progress", "eq_failed", "eq_completed", "eq_claimed", "eq_unknown"};
    /** Every status modifier, for clearing before the next write. */
    private static final String[] LOG_STATES = LogFilter.STATUSES.stream()
            .map(k -> "eq_log_status_" + k).toArray(String[]::new);

    // Each row owns the divider placed before it, so hiding rows and their dividers walks one list.
    private record Row(Quest quest, UIElement element, UIElement icon, Label title, Label status, @Nullable UIElement separator) {}

    private final UIElement list;
    private final Consumer<String> onSelect;
    private final ScreenParts parts;
    /** Rows by quest id, in reading order. */
    private final Map<String, Row> rows = new LinkedHashMap<>();
    /** Shown when the filter matches nothing. */
    private final Label none = new Label();

    /**
     * The no-match label is made once here and appended again at the end of every build.
     */
    QuestList(UIElement list, ScreenParts parts, Consumer<String> onSelect) {
        this.list = list;
        this.parts = parts;
        this.onSelect = onSelect;
        none.setText(Component.translatable("embersquesting.ui.log.none"));
        none.addClass("eq_list_empty");
    }

    /** Reading order: by y, then by x. */
    static List<Quest> ordered(List<Quest> quests) {
        // The sort is stable, so quests with equal coordinates keep their input order; (5,0),
        // (1,2), (0,2) as (x,y) come out as (5,0), (0,2), (1,2).
        return quests.stream()
                .sorted(Comparator.comparingDouble(Quest::y).thenComparingDouble(Quest::x))
                .toList();
    }

    /** Rebuilds the rows for the given quests. */
    void build(List<Quest> quests) {
        // The list and the row map are cleared together so update never touches elements from an
        // earlier build; an empty chapter leaves the map empty and adds no no-match line.
        list.clearAllChildren();
        rows.clear();
        if (quests.isEmpty()) {
            var empty = new Label();
            empty.setText(Component.translatable("embersquesting.ui.empty_chapter"));
            list.addChild(empty.addClass("eq_list_empty"));
            return;
        }
        for (var quest : ordered(quests)) {
            // The first row has no divider, so n rows carry n-1 dividers.
            var separator = rows.isEmpty() ? null : new UIElement().addClass("eq_list_divider");
            if (separator != null) list.addChild(separator);
            // Rows come from the theme's template when it has one, built by hand otherwise.
            var row = parts.make(TemplatePart.LIST_ROW);
            UIElement icon;
            Label title;
            Label status;
            // A template without a status element gets a detached Label, so update can write to
            // every row's status without null checks.
            if (row == null) {
                row = new UIElement().addClass("eq_list_row");
                icon = new UIElement().addClass("eq_list_icon");
                title = new Label();
                title.addClass("eq_list_title");
                status = new Label();
                status.addClass("eq_list_status");
                row.addChildren(
                        icon,
                        new UIElement().addClass("eq_list_text").addChildren(title, status));
            } else {
                icon = ScreenParts.hook(row, "eq_list_icon");
                title = ScreenParts.label(row, "eq_list_title");
                var found = ScreenParts.optional(row, "eq_list_status");
                status = found == null ? new Label() : found;
            }
            ScreenParts.onClick(row, () -> onSelect.accept(quest.id()));
            list.addChild(row);
            rows.put(quest.id(), new Row(quest, row, icon, title, status, separator));
        }
        // The no-match line goes after the rows.
        list.addChild(none);
    }

    /** Refreshes each row's state, selection and visibility under the filter. */
    void update(Predicate<String> selected, @Nullable LogFilter filter) {
        // Set once any earlier row is visible; with rows A hidden, B shown and C shown, B's
        // divider stays off and C's turns on.
        boolean any = false;
        for (var row : rows.values()) {
            var state = ClientQuests.state(row.quest.id());
            boolean unknown = QuestNode.unknown(row.quest, state);
            // Matched against the title the row shows.
            var name = unknown ? Description.unknownTitle(row.quest) : Description.title(row.quest);
            boolean hit = filter == null || filter.test(name.getString(), state, unknown);
            row.element.setDisplay(hit);
            if (row.separator != null) {
                // A divider only shows between two visible rows.
                if (hit && any) row.separator.removeClass("eq_off");
                else row.separator.addClass("eq_off");
            }
            any |= hit;
            // All state classes are removed first so each row ends up with exactly one.
            row.element.removeClasses(STATES);
            row.element.addClass(unknown ? "eq_unknown" : STATES[state.ordinal()]);
            if (row.quest.optional() && !unknown) row.element.addClass("eq_optional");
            else row.element.removeClass("eq_optional");
            if (selected.test(row.quest.id())) row.element.addClass("eq_selected");
            else row.element.removeClass("eq_selected");
            var icon = unknown ? IGuiTexture.EMPTY : QuestNode.texture(row.quest);
            row.icon.style(s -> s.backgroundTexture(icon));
            Description.fit(row.title, unknown ? Description.unknownTitle(row.quest) : Description.title(row.quest),
                    row.element);
            // Unknown quests show no icon, use the unknown title and take the locked status text.
            var text = status(row.quest, unknown ? QuestState.LOCKED : state);
            if (row.quest.optional() && !unknown) {
                var tag = Component.translatable("embersquesting.ui.optional");
                // When the status is empty, as for an available quest, the optional tag stands
                // alone.
                text = text.getString().isEmpty()
                        ? tag
                        : Component.translatable("embersquesting.ui.list.optional", text, tag);
            }
            // With a filter active, the filter's status label replaces the row's own.
            row.status.removeClasses(LOG_STATES);
            // LOG_STATES are cleared on every pass so a class from an earlier filter does not
            // stay; a null class keeps the row's own text.
            var cls = LogFilter.status(state, unknown);
            if (filter != null && cls != null) {
                text = Component.translatable("embersquesting.ui.log.status." + cls);
                row.status.addClass("eq_log_status_" + cls);
            }
            row.status.setText(text);
            // An empty status, such as an available, non-optional quest with no filter, hides the
            // line.
            row.status.setDisplay(!text.getString().isEmpty());
        }
        // Only with a filter active, rows present and nothing matched; the empty-chapter case has
        // no rows and keeps this hidden.
        none.setDisplay(filter != null && !rows.isEmpty() && !any);
    }

    /**
     * In progress shows tasks done against the quest's required count; completed reads as
     * claimable and claimed as completed.
     */
    private static Component status(Quest quest, QuestState state) {
        return switch (state) {
            case LOCKED -> Component.translatable("embersquesting.node.locked");
            case AVAILABLE -> Component.empty();
            case IN_PROGRESS -> Component.translatable("embersquesting.ui.list.tasks", QuestNode.tasksDone(quest),
                    quest.required());
            case FAILED -> Component.translatable("embersquesting.node.failed");
            case COMPLETED -> Component.translatable("embersquesting.node.claimable");
            case CLAIMED -> Component.translatable("embersquesting.ui.list.completed");
        };
    }
}

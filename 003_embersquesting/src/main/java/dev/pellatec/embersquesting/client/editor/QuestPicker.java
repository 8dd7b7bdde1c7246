package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** Checkbox multi-select over quests, with a chapter filter and a search. Ticking a row does not close the
 *  layer, so several quests can be collected at once. Optionally offers picking on the map instead. */
public class QuestPicker extends Layer {

    /** Most rows listed at once; the rest stay unlisted until the search narrows. */
    private static final int LIMIT = 500;

    /**
     * Id of the quest being edited; it is never offered, so a quest cannot be added to itself.
     */
    private final String self;
    /**
     * Ids already present in the target list; kept out of every rebuild.
     */
    private final Set<String> exclude;
    /** Insertion order, so onAdd receives quests in the order they were ticked. */
    private final Set<String> checked = new LinkedHashSet<>();
    private final TextField search = new TextField();
    private final VirtualScrollerView<String> list = new VirtualScrollerView();
    private final Button add;
    private final Label status = new Label();
    /** Live row count shown in the search bar. */
    private final Label total = new Label();
    /** Standing nothing-here caption; shown only when the search turns up no rows. */
    private final Label empty = new Label();
    private String chapter = "";
    /**
     * Set by search edits, chapter changes, seeded queries and vanished rows; the tick listener
     * rebuilds at most once per tick however many of these arrive.
     */
    private boolean dirty;

    public QuestPicker(String target, String self, Set<String> exclude, Consumer<List<String>> onAdd,
                       @Nullable Runnable pickOnMap) {
        super("eq_layer_centered", target.isEmpty()
                ? Component.translatable("embersquesting.editor.select_ref.quest")
                : Component.translatable("embersquesting.editor.add_to",
                        Component.translatable("embersquesting.editor.deps." + target)));
        this.self = self;
        this.exclude = exclude;

        Map<String, Chapter> chapters = ClientQuests.book().chapters();
        List<String> filter = new ArrayList<>();
        // The blank entry stands for all chapters and always comes first; the chapters follow in
        // book order, ties broken by id.
        filter.add("");
        chapters.values().stream()
                .sorted(Comparator.comparingInt(Chapter::order).thenComparing(Chapter::id))
                .forEach(c -> filter.add(c.id()));
        Selector<String> selector = new Selector<>();
        selector.setCandidates(filter);
        selector.setCandidateUIProvider(UIElementProvider.text(c ->
                c == null || c.isEmpty() ? Component.translatable("embersquesting.editor.all_chapters")
                        : Description.legacy(chapters.get(c).title())));
        // Starts on all chapters without firing the change listener, so the first rebuild is the
        // one the constructor runs.
        selector.setSelected("", false);
        // Picked chapter lives in a field so search rebuilds re-filter against the current value.
        selector.setOnValueChanged(c -> { chapter = c; dirty = true; });

        UIElement bar = RefPicker.bar(search, () -> dirty = true);
        selector.layout(l -> l.width(140));
        bar.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.field.chapter")),
                selector, RefPicker.counter(total));

        body.addChildren(bar,
                RefPicker.header(true, "embersquesting.editor.column.quest", "embersquesting.editor.field.chapter",
                        "embersquesting.editor.field.id"),
                RefPicker.results(RefPicker.list(list, id -> row(id)), empty, "embersquesting.editor.empty.quests"));

        status.layout(l -> l.flexGrow(1));
        footer.addChildren(JsonForm.button("embersquesting.editor.cancel", this::pop), status);
        if (pickOnMap != null) {
            footer.addChild(JsonForm.button("embersquesting.editor.pick_on_map", () -> {
                pop();
                pickOnMap.run();
            }));
        }
        // The list is copied after pop, so later ticks of the checked set cannot alter what onAdd
        // received.
        add = primary("embersquesting.editor.add_quests", () -> {
            pop();
            onAdd.accept(List.copyOf(checked));
        });
        footer.addChild(add);

        size(560f);
        // List height adapts to the available room.
        list.layout(l -> l.height(room(200f, 130f)));

        // Runs before the first rebuild so the add button starts inactive with an empty count.
        count();
        rebuild();
        // Rebuilds are deferred to the tick so typing several characters costs one refresh.
        addEventListener("tick", e -> { if (dirty) rebuild(); });
    }

    @Override
    public Dialog show(ModularUI ui) {
        Dialog dialog = super.show(ui);
        search.focus();
        return dialog;
    }

    @Override
    public void back() {
        pop();
    }

    /** Seeds the search query; the list follows on the next tick. */
    public void search(String query) {
        search.setText(query, false);
        dirty = true;
    }

    private void rebuild() {
        dirty = false;
        QuestBook book = ClientQuests.book();
        String query = search.getText().trim();
        String needle = query.toLowerCase(Locale.ROOT);
        // A query that resolves to a quest id through the book puts that quest first even when its
        // chapter differs from the filter.
        String exact = query.isEmpty() ? null : book.canonical(query);
        // The quest the typed text names exactly, if any, leads the list.
        List<String> ids = new ArrayList<>();
        // The exact match skips the chapter filter but still respects self and exclude.
        if (exact != null && allowed(exact)) ids.add(exact);
        // Chapters missing from this map sort last through Integer.MAX_VALUE.
        Map<String, Integer> order = book.chapters().values().stream()
                .collect(Collectors.toMap(Chapter::id, Chapter::order));
        // Book order: chapter first, then title.
        book.quests().values().stream()
                .filter(q -> allowed(q.id()) && !q.id().equals(exact)
                        && (chapter.isEmpty() || q.chapter().equals(chapter)))
                .filter(q -> needle.isEmpty() || q.id().contains(needle)
                        || Description.title(q).getString().toLowerCase(Locale.ROOT).contains(needle))
                .sorted(Comparator.comparingInt((Quest q) -> order.getOrDefault(q.chapter(), Integer.MAX_VALUE))
                        .thenComparing(Quest::chapter)
                        .thenComparing(q -> Description.title(q).getString().toLowerCase(Locale.ROOT)))
                .limit(LIMIT)
                .forEach(q -> ids.add(q.id()));
        // Ticked ids that drop out of the list stay in checked and are still added.
        list.setItems(ids);
        total.setText(RefPicker.count("embersquesting.editor.count.quests", ids.size()));
        list.setDisplay(!ids.isEmpty());
        empty.setDisplay(ids.isEmpty());
    }

    private boolean allowed(String id) {
        return !id.equals(self) && !exclude.contains(id);
    }

    private UIElement row(String id) {
        Quest quest = ClientQuests.book().quests().get(id);
        // Removed quest while open: repaint later instead of holding a stale row.
        if (quest == null) { dirty = true; return new UIElement(); }
        Chapter owner = ClientQuests.book().chapters().get(quest.chapter());
        Toggle toggle = new Toggle().noText();
        // Restores the tick from checked without firing the listener, since rows are recreated on
        // scroll and rebuild.
        toggle.setOn(checked.contains(id), false);
        UIElement row = RefPicker.row(Refs.texture(RefField.Kind.QUEST, id), Description.title(quest),
                owner == null ? Component.literal(quest.chapter()) : Description.legacy(owner.title()), id);
        row.addChildAt(toggle, 0);
        if (checked.contains(id)) row.addClass("eq_selected");
        // The corner box is the selection; the row body is only a bigger hit target for it.
        // Both paths end in one toggle so state and tint can't drift apart.
        toggle.setOnToggleChanged(on -> {
            if (on) { checked.add(id); row.addClass("eq_selected"); }
            else { checked.remove(id); row.removeClass("eq_selected"); }
            count();
        });
        row.addEventListener("mouseClick", e -> {
            // Walks up from the clicked element; stopping at the row keeps the search inside this
            // row.
            for (UIElement el = e.target; el != null && el != row; el = el.getParent())
                if (el == toggle) return; // the box handled it itself; don't flip twice
            toggle.setOn(!toggle.isOn());
        });
        return row;
    }

    private void count() {
        add.setText(checked.isEmpty() ? Component.translatable("embersquesting.editor.add")
                : RefPicker.count("embersquesting.editor.add_quests", checked.size()));
        // With nothing ticked the button is disabled, so onAdd never gets an empty list.
        add.setActive(!checked.isEmpty());
        status.setText(checked.isEmpty() ? Component.empty()
                : Component.translatable("embersquesting.editor.count.selected", checked.size()));
    }
}

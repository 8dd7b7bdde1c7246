/*
 * Lists the reward table ids returned by Refs.search for the search text, each with a count of the
 * quests whose rewards point at it. rebuild() recomputes the counts, the list, the total, the
 * empty message and the button states. It runs once at construction, then on a tick whenever the
 * dirty flag is set or ClientQuests.book() returns a different object than the one held. The
 * selection is the selected id plus the highlighted row; a click updates both directly without a
 * rebuild. Deleting asks for confirmation, naming the usage count, then sends a DeleteTable edit.
 */
package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.VirtualScrollerView;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** Lists every reward table with a search box, showing how many quests use each one, and
 * offers creating, editing and deleting tables. A delete names the number of quests using
 * the table before it is confirmed. */
public final class TableList extends Layer {
    private final TextField search = new TextField();
    private final VirtualScrollerView<String> list = new VirtualScrollerView<>();
    private final Label total = new Label(), empty = new Label();
    private final Button edit, delete;
    /**
     * Table id to number of distinct quests using it; filled only by rebuild.
     */
    private final Map<String, Integer> uses = new HashMap<>();
    /**
     * Compared by identity on each tick to notice that the book was replaced.
     */
    private QuestBook book = ClientQuests.book();
    /**
     * An empty string means nothing is selected, and rebuild then disables edit and delete.
     */
    private String selected = "";
    /**
     * The row element that currently carries eq_selected; rebuild clears it because setItems
     * replaces the rows.
     */
    private @Nullable UIElement selectedRow;
    private boolean dirty;

    public TableList() {
        super("eq_layer_centered", Component.translatable("embersquesting.editor.reward_tables"));
        this.setId("eq_tables");

        this.search.setId("eq_tables_search");
        // A search change only sets dirty; the list is rebuilt on the next tick.
        var bar = RefPicker.bar(this.search, () -> this.dirty = true);
        bar.addChild(RefPicker.counter(this.total));

        this.body.addChildren(bar,
                RefPicker.header(false, "embersquesting.editor.column.name",
                        "embersquesting.editor.column.used_by", "embersquesting.editor.field.id"),
                RefPicker.results(RefPicker.list(this.list, this::row), this.empty,
                        "embersquesting.editor.empty.refs"));

        var create = JsonForm.button("embersquesting.editor.new",
                () -> QuestScreen.layers().push(new TableEditor(null, this::pick)));
        create.setId("eq_tables_new");
        this.edit = JsonForm.button("embersquesting.editor.edit",
                () -> TableEditor.open(this.selected, this::pick));
        this.edit.setId("eq_tables_edit");
        this.delete = JsonForm.button("embersquesting.editor.delete", this::delete);
        this.delete.setId("eq_tables_delete");
        var close = this.primary("embersquesting.ui.close", this::pop);
        close.setId("eq_tables_close");
        this.footer.addChildren(create, this.edit, this.delete, close);

        this.size(480);
        this.list.layout(l -> l.height(this.room(200, 130)));
        this.rebuild();
        // Rebuild when the search or selection changed, or the book was replaced.
        this.addEventListener("tick", e -> {
            // Reference comparison, so a new book object triggers a rebuild even if its content is
            // equal.
            if (this.dirty || ClientQuests.book() != this.book) this.rebuild();
        });
    }

    @Override
    public Dialog show(ModularUI ui) {
        var dialog = super.show(ui);
        this.search.focus();
        return dialog;
    }

    @Override
    public void back() {
        this.pop();
    }

    public void pick(String id) {
        this.selected = id;
        this.dirty = true;
    }

    private void rebuild() {
        this.dirty = false;
        this.book = ClientQuests.book();
        this.uses.clear();
        for (Quest quest : this.book.quests().values()) {
            // distinct makes a quest count once per table: rewards pointing at A, A and B add 1 to
            // A and 1 to B.
            quest.rewards().stream().filter(r -> r.base() instanceof TableReward).map(r -> ((TableReward) r.base()).table())
                    .distinct().forEach(id -> this.uses.merge(id, 1, Integer::sum));
        }
        var ids = new ArrayList<String>();
        Refs.search(RefField.Kind.TABLE, this.search.getText(), ids::add);
        // The selection survives only if it is still among the results; otherwise the first result
        // is chosen, or "" when there are none.
        if (!ids.contains(this.selected)) this.selected = ids.isEmpty() ? "" : ids.getFirst();
        this.selectedRow = null;
        this.list.setItems(ids);
        this.total.setText(RefPicker.count("embersquesting.editor.count.tables", ids.size()));
        this.empty.setText(Component.translatable(this.book.tables().isEmpty()
                ? "embersquesting.editor.empty.tables" : "embersquesting.editor.empty.refs"));
        this.list.setDisplay(!ids.isEmpty());
        this.empty.setDisplay(ids.isEmpty());
        this.edit.setActive(!this.selected.isEmpty());
        this.delete.setActive(!this.selected.isEmpty());
    }

    private UIElement row(String id) {
        var row = RefPicker.row(Refs.texture(RefField.Kind.TABLE, id), Refs.name(RefField.Kind.TABLE, id),
                RefPicker.count("embersquesting.editor.count.quests",
                        this.uses.getOrDefault(id, 0)), id);
        // Rows are created by the list callback, so the selected one is highlighted again as it is
        // built.
        if (id.equals(this.selected)) this.highlight(row);
        row.addEventListener("mouseClick", e -> {
            this.selected = id;
            this.edit.setActive(true);
            this.delete.setActive(true);
            this.highlight(row);
        });
        row.addEventListener("doubleClick", e -> TableEditor.open(id, this::pick));
        return row;
    }

    private void highlight(UIElement row) {
        // Removes the class from the previous row so only one row is highlighted at a time.
        if (this.selectedRow != null) this.selectedRow.removeClass("eq_selected");
        this.selectedRow = row;
        row.addClass("eq_selected");
    }

    private void delete() {
        final String id = this.selected;
        // Returns silently when the selection is "" or names a table that is no longer in the
        // book.
        if (!this.book.tables().containsKey(id)) return;
        int n = this.uses.getOrDefault(id, 0);
        Component name = Refs.name(RefField.Kind.TABLE, id);
        // Three messages: none for no users, a singular form for one user, and a plural form with
        // the count otherwise, for example 3.
        Component text = n == 0
                ? Component.translatable("embersquesting.editor.delete_table_confirm", name)
                : Component.translatable(n == 1 ? "embersquesting.editor.delete_table_used.one"
                : "embersquesting.editor.delete_table_used", name, n);
        Confirm.dialog(Component.translatable("embersquesting.editor.delete_table"), text,
                "embersquesting.editor.delete", () -> {
                    // A busy send shows a toast; no rebuild is requested here, so only the tick's
                    // book check refreshes the list.
                    if (!ClientEditor.send(List.of(new EditOp.DeleteTable(id)))) {
                        Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
                    }
                }).show(this.getModularUI());
    }

}

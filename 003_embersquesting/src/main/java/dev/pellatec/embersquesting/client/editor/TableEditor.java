/*
 * Edits one reward table as a JSON object encoded with the table's own codec, while the title and,
 * for a new table, the id live in separate text fields outside that object. The field form and the
 * option list are both given that object, and save() copies it, adds the id and title, and parses
 * it back through the same codec. Failures go to the error label, and success sends a PutTable
 * edit. A state string taken right after build is the baseline that cancel, escape and back
 * compare against to detect unsaved changes.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.reward.RewardTable;
import dev.pellatec.embersquesting.reward.TableReward;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for a reward table: its title, its fields and its list of options. A new table also
 * gets an id field mirrored from the title.
 */
public final class TableEditor extends Layer {
    private final JsonObject json;
    private final @Nullable String id;
    private final Consumer<String> onSaved;
    /**
     * The id field accepts only lowercase letters, digits and underscores; the title accepts any
     * text.
     */
    private final TextField idField = JsonForm.text("", "[a-z0-9_]*"), titleField = JsonForm.text("", ".*");
    private final Label error = new Label();
    private final String initial;
    /**
     * Raw codec message shown as the error label's tooltip; null when the failure came from a
     * check that has no codec message.
     */
    private @Nullable Component detail;

    public TableEditor(@Nullable RewardTable table, Consumer<String> onSaved) {
        super("eq_layer_centered", Component.translatable(
                table == null ? "embersquesting.editor.new_table" : "embersquesting.editor.edit_table"));
        this.onSaved = onSaved;
        // A null id marks a new table, which picks the header text, adds the id row in build and
        // makes save derive an id.
        this.id = table == null ? null : table.id();
        if (table == null) this.json = new JsonObject();
        else {
            // Encoding with the same codec that save() parses with keeps the form's fields in the
            // shape the parser expects; getOrThrow throws if encoding fails.
            this.json = RewardTable.CODEC.encodeStart(JsonOps.INSTANCE, table).getOrThrow().getAsJsonObject();
            this.json.remove("id"); // the id is not edited in the form
        }
        this.build(table == null ? "" : table.title());
        // Taken only after build, so the baseline already includes the title text build set.
        this.initial = this.state();
    }

    /** Open an editor for the table with this id, if it exists and a layer stack is open. */
    public static boolean open(String id, Consumer<String> onSaved) {
        var table = ClientQuests.book().tables().get(id);
        var layers = QuestScreen.layers();
        // Nothing is pushed when the table is unknown or no layer stack is open, and the caller
        // gets false.
        if (table == null || layers == null) return false;
        layers.push(new TableEditor(table, onSaved));
        return true;
    }

    private void build(String text) {
        this.size(340);

        this.titleField.setText(text);
        this.titleField.textFieldStyle(st -> st.placeholder(TableReward.describe(TableReward.Mode.RANDOM)
                .copy().withStyle(ChatFormatting.GRAY)));

        UIElement form = new UIElement().addClass("eq_form");
        form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.field.title"), this.titleField));
        // Only a new table shows the id row; mirrorId is given a check against the ids already in
        // the book.
        if (this.id == null) {
            ChapterEditor.mirrorId(this.titleField, this.idField, "table",
                    ClientQuests.book().tables()::containsKey);
            form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.field.id"), this.idField));
        }
        // Both the field form and the option list are handed this.json, the same object state()
        // prints and save() copies.
        form.addChildren(
                JsonForm.build(this.json, EditorSchema.TABLE).layout(l -> l.paddingAll(0)),
                new EntryList(this.json, "options", EditorSchema.RANDOM_OPTIONS, () -> {}));

        var view = Scrollers.contain(new ScrollerView());
        view.layout(l -> l.height(room(300, 110)));
        view.addScrollViewChild(form);
        // The raw codec message, if any, is shown as a tooltip on the error label.
        this.error.addEventListener("hoverTooltips", e -> {
            if (this.detail != null) e.hoverTooltips = new HoverTooltips(List.of(this.detail), null, null, null, null);
        });
        this.error.addClass("eq_form_error");
        this.error.setDisplay(false);
        this.body.addChildren(view, this.error);

        this.footer.addChildren(
                this.cancel(() -> !this.state().equals(this.initial)),
                this.primary("embersquesting.editor.done", this::save));
    }

    private static String slug(String title) {
        return ClientEditor.uniqueId(title, "table", ClientQuests.book().tables()::containsKey);
    }

    private String state() {
        // Joins the JSON text and both field texts with '|', giving for example
        // {"options":[]}|Loot|loot, so any edit to any of the three changes the string.
        return this.json + "|" + this.titleField.getText() + "|" + this.idField.getText();
    }

    public boolean save() {
        // A new table takes the typed id, or one derived from the title when none was typed.
        String tableId = this.id;
        if (tableId == null) {
            // An empty id field falls back to an id built from the title with uniqueId. A typed id
            // can still collide, which the next check catches.
            tableId = this.idField.getText().isEmpty() ? slug(this.titleField.getText()) : this.idField.getText();
            if (ClientQuests.book().tables().containsKey(tableId)) {
                this.fail(Component.translatable("embersquesting.editor.id_taken", tableId), null);
                return false;
            }
        }

        // Report the first invalid option by its position.
        int option = EntryList.invalid(this.json, "options", EditorSchema.RANDOM_OPTIONS);
        if (option >= 0) {
            // invalid returns a zero-based index or a negative number; the message is one-based,
            // so index 2 reads as option 3.
            this.fail(Component.translatable("embersquesting.editor.invalid.reward", option + 1), null);
            return false;
        }
        // Working on a deep copy keeps id and title out of this.json, so state() and later saves
        // see the form unchanged.
        var copy = this.json.deepCopy();
        copy.addProperty("id", tableId);
        copy.addProperty("title", this.titleField.getText());
        var result = RewardTable.CODEC.parse(JsonOps.INSTANCE, copy);
        if (result.isError()) {
            Component text;
            // A missing or empty options array gets its own message. Otherwise QuestEditor.invalid
            // is given a predicate that re-parses candidate objects with the table codec.
            if (copy.get("options") instanceof JsonArray options && !options.isEmpty()) {
                text = QuestEditor.invalid(copy, c -> RewardTable.CODEC.parse(JsonOps.INSTANCE, c).isSuccess());
            } else {
                text = Component.translatable("embersquesting.editor.table_needs_option");
            }
            // error() is present here because isError was true.
            this.fail(text, Component.literal(result.error().get().message()));
            return false;
        }
        String saved = tableId;
        // send returns false while it cannot accept the edit. The callback runs onSaved with the
        // saved id, which is copied to a final local for the lambda.
        if (!ClientEditor.send(List.of(new EditOp.PutTable(result.getOrThrow())), () -> this.onSaved.accept(saved))) {
            this.fail(Component.translatable("embersquesting.editor.busy"), null);
            return false;
        }
        this.pop();
        return true;
    }

    @Override
    public void escape() {
        this.escape(() -> !this.state().equals(this.initial));
    }

    @Override
    public void back() {
        if (this.state().equals(this.initial) || this.save()) this.pop();
    }

    private void fail(Component text, @Nullable Component raw) {
        // Clearing detail on failures without raw text keeps a stale codec message from showing as
        // the tooltip.
        this.detail = raw;
        this.error.setText(text);
        this.error.setDisplay(true);
    }
}

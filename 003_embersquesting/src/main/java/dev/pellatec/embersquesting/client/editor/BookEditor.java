/*
 * Edits a book by encoding it through its codec into a mutable JSON tree, building form widgets
 * that write into that tree, and parsing the tree back into a book on save. The book's groups map
 * is unpacked into an array of rows that carry their key as "id", shown by fill and folded back
 * into a keyed map on save, with blank and duplicate keys rejected. A snapshot string of the JSON,
 * the group rows and the id text, taken once the form is built, is the baseline for unsaved-change
 * checks in cancel, escape and back. Save sends one PutBook edit and closes the layer only when
 * the send is accepted.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Book;

import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/**
 * Editor for a {@link Book}, built from its {@link Book#CODEC} encoding.
 *
 * <p>The {@code groups} map is edited as {@code {id, …group fields}} rows and
 * folded back into a map keyed by id on save.
 */
public final class BookEditor extends Layer {

    /** The id, or {@code null} while creating. */
    @Nullable
    private final String id;
    /**
     * Shown only when creating; the pattern admits the empty string, which save rejects with its
     * own message.
     */
    private final TextField idField = JsonForm.text("", "[a-z0-9_-]{0,32}");
    /**
     * The book's codec encoding without "id" and "groups"; form widgets edit it in place, so it is
     * the live editing state.
     */
    private final JsonObject json;
    /** Group rows, each carrying its map key as {@code id}. */
    private final JsonArray groups = new JsonArray();
    private final UIElement rows = new UIElement().addClass("eq_rows");
    private final Label error = new Label();
    /**
     * Snapshot from state() taken after build, so whatever building the form writes into the JSON
     * is part of the baseline rather than counting as an edit.
     */
    private final String initial;
    /**
     * Raw codec error shown as the error label's tooltip; null when the current failure has no
     * such text.
     */
    @Nullable
    private Component detail;

    public BookEditor(Book book) {
        this(book, false);
    }

    /** Opens the editor on a new, empty book; saving creates it. */
    public static BookEditor create() {
        // The empty id passed to Book.of never reaches the form, because the constructor strips
        // "id" from the encoding.
        return new BookEditor(Book.of(""), true);
    }

    private BookEditor(Book book, boolean create) {
        super("eq_layer_centered", Component.translatable(
                create ? "embersquesting.editor.new_book" : "embersquesting.editor.book_settings"));
        this.id = create ? null : book.id();
        // getOrThrow throws if the book cannot be encoded; "id" is removed because it is either
        // fixed or typed into idField, and save adds it back.
        this.json = Book.CODEC.encodeStart(JsonOps.INSTANCE, book).getOrThrow().getAsJsonObject();
        json.remove("id");
        // New books default to being shown as a tab.
        if (create) json.addProperty("tab", true);

        // remove returns the old value, so a missing or non-object "groups" leaves the rows empty.
        // For example {"a":{"title":"A"}} becomes the row {"id":"a","title":"A"}; each value must
        // be an object or getAsJsonObject throws.
        if (json.remove("groups") instanceof JsonObject map) {
            for (Map.Entry<String, JsonElement> entry : map.entrySet()) {
                JsonObject row = new JsonObject();
                row.addProperty("id", entry.getKey());
                entry.getValue().getAsJsonObject().entrySet()
                        .forEach(e -> row.add(e.getKey(), e.getValue()));
                groups.add(row);
            }
        }

        // The form must exist before the snapshot is taken.
        build();
        this.initial = state();
    }

    private void build() {
        size(340f);

        UIElement form = new UIElement().addClass("eq_form");
        // An existing book's id cannot be changed here.
        if (id == null) form.addChild(JsonForm.row(
                Component.translatable("embersquesting.editor.field.id"), idField));
        form.addChild(JsonForm.build(json, EditorSchema.BOOK).layout(l -> l.paddingAll(0)));
        form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.book.key"), key()));

        JsonObject item = QuestEditor.child(json, "item");
        form.addChildren(QuestEditor.section("book_item"), JsonForm.build(item, EditorSchema.BOOK_ITEM)
                        .layout(l -> l.paddingAll(0)),
                JsonForm.build(QuestEditor.child(item, "spawn"), EditorSchema.BOOK_SPAWN)
                        .layout(l -> l.paddingAll(0)));

        form.addChildren(QuestEditor.section("inventory"), JsonForm.build(
                        QuestEditor.child(json, "inventory"), EditorSchema.BOOK_INVENTORY)
                .layout(l -> l.paddingAll(0)));
        form.addChildren(QuestEditor.section("defaults"), JsonForm.build(
                        QuestEditor.child(json, "defaults"), EditorSchema.CHAPTER_DEFAULTS)
                .layout(l -> l.paddingAll(0)));

        // Group section header with an add button, followed by the group rows.
        UIElement bar = new UIElement().addClass("eq_section_bar");
        bar.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.section.groups")),
                JsonForm.glyph("+", "embersquesting.editor.add_group", () -> {
                    // The new row has no id yet, so saving fails until one is entered.
                    groups.add(new JsonObject());
                    fill();
                }));
        form.addChildren(bar, rows);

        form.addChildren(QuestEditor.section("opens"),
                JsonForm.input(json, EditorSchema.Field.of("opens", EditorSchema.Kind.ENTRIES)));
        form.addChildren(QuestEditor.section("emergency"), JsonForm.build(
                        QuestEditor.child(json, "emergency"), EditorSchema.BOOK_EMERGENCY)
                .layout(l -> l.paddingAll(0)));

        fill();

        ScrollerView scroll = Scrollers.contain(new ScrollerView());
        scroll.layout(l -> l.height(room(320, 110)));
        scroll.addScrollViewChild(form);

        // The tooltip is set only while a raw codec message is stored.
        error.addEventListener("hoverTooltips", e -> {
            if (detail != null) e.hoverTooltips = new HoverTooltips(List.of(detail), null, null, null, null);
        });
        error.addClass("eq_form_error");
        error.setDisplay(false);

        body.addChildren(scroll, error);
        footer.addChildren(
                cancel(() -> !state().equals(initial)),
                primary("embersquesting.editor.done", this::save));
    }

    /**
     * Picks the book's key: none, unbound (stored as {@code true}), or the key
     * name already stored on the book.
     */
    private Selector<String> key() {
        JsonElement key = json.get("key");
        // A boolean key of true maps to the unbound choice and false to none; otherwise the stored
        // string is used, and QuestEditor.string supplies the value when the key is absent.
        String bound = key instanceof JsonPrimitive p && p.isBoolean()
                ? (p.getAsBoolean() ? "key.keyboard.unknown" : "") :
                QuestEditor.string(json, "key");
        Selector<String> selector = new Selector<>();
        // distinct drops the third entry when the stored key already matches one of the first two,
        // e.g. "key.keyboard.g" gives three choices but true gives two.
        selector.setCandidates(Stream.of("", "key.keyboard.unknown", bound).distinct().toList());
        selector.setCandidateUIProvider(UIElementProvider.text(value -> value == null || value.isEmpty()
                ? Component.translatable("embersquesting.editor.book.key.none")
                : value.equals("key.keyboard.unknown")
                ? Component.translatable("embersquesting.editor.book.key.unbound")
                : Component.literal(value)));
        selector.setSelected(bound);
        // Writes the inverse mapping: none removes the property, unbound stores true, any other
        // value stores the name.
        selector.setOnValueChanged(value -> {
            if (value == null || value.isEmpty()) json.remove("key");
            else if (value.equals("key.keyboard.unknown")) json.addProperty("key", true);
            else json.addProperty("key", value);
        });
        return selector;
    }

    /**
     * Rebuilds every row from the groups array, so index positions always match the array after an
     * add or remove.
     */
    private void fill() {
        rows.clearAllChildren();
        for (int i = 0; i < groups.size(); i++) {
            // Captured per row for the remove button; because fill runs again after each removal,
            // the remaining rows get fresh indexes.
            int index = i;
            JsonObject group = groups.get(i).getAsJsonObject();

            UIElement head = new UIElement().addClass("eq_entry_row");
            Label title = new Label();
            title.addClass("eq_entry_text");
            Description.fit(title, name(group), title);
            // One-element array so the tick listener can update the last serialized text it
            // rendered and re-fit only when the group's JSON changes.
            String[] shown = {group.toString()};
            // Re-fits the label whenever the group's fields change.
            title.addEventListener("tick", e -> {
                if (!group.toString().equals(shown[0])) {
                    shown[0] = group.toString();
                    Description.fit(title, name(group), title);
                }
            });
            head.addChildren(title, JsonForm.icon("eq_ic_remove", "embersquesting.editor.remove", () -> {
                groups.remove(index);
                fill();
            }));

            UIElement entry = new UIElement().addClass("eq_entry");
            entry.addChildren(head, JsonForm.build(group, EditorSchema.BOOK_GROUP));
            rows.addChild(entry);
        }

        if (groups.isEmpty()) {
            Label empty = new Label();
            empty.setText(Component.translatable("embersquesting.editor.empty.groups"));
            empty.addClass("eq_empty");
            rows.addChild(empty);
        }
    }

    /**
     * Prefers the title, parsed as legacy formatting, then the literal id, then an untitled
     * placeholder.
     */
    private static Component name(JsonObject group) {
        String title = QuestEditor.string(group, "title");
        String id = QuestEditor.string(group, "id");
        if (!title.isEmpty()) return Description.legacy(title);
        return id.isEmpty() ? Component.translatable("embersquesting.editor.group.untitled") : Component.literal(id);
    }

    /**
     * Serializations joined with "|"; a change to any form field, group row or typed id alters it.
     */
    private String state() {
        return json + "|" + groups + "|" + idField.getText();
    }

    /**
     * Checks run in order: book id present, id free when creating, each group id present and
     * unique, then codec parsing; the first failure shows its message and returns false.
     */
    public boolean save() {
        String bookId = id != null ? id : idField.getText();
        if (bookId.isEmpty()) {
            fail(Component.translatable("embersquesting.editor.book_needs_id"), null);
            return false;
        }
        if (id == null && ClientQuests.book().books().containsKey(bookId)) {
            fail(Component.translatable("embersquesting.editor.book_taken", bookId), null);
            return false;
        }

        // Works on a copy so a failed save leaves the editing JSON without the re-added "id" and
        // "groups".
        JsonObject copy = json.deepCopy();

        JsonObject ordered = new JsonObject();
        for (int i = 0; i < groups.size(); i++) {
            JsonObject group = groups.get(i).getAsJsonObject().deepCopy();
            // Ids are trimmed, so rows "a" and " a " both map to "a" and the second is reported as
            // taken; the message numbers rows from 1.
            String key = QuestEditor.string(group, "id").trim();
            if (key.isEmpty()) {
                fail(Component.translatable("embersquesting.editor.group_needs_id", i + 1), null);
                return false;
            }
            if (ordered.has(key)) {
                fail(Component.translatable("embersquesting.editor.group_taken", key), null);
                return false;
            }
            group.remove("id");
            ordered.add(key, group);
        }
        // An empty map is left out rather than written as {}.
        if (!ordered.isEmpty()) copy.add("groups", ordered);

        copy.addProperty("id", bookId);
        DataResult<Book> parsed = Book.CODEC.parse(JsonOps.INSTANCE, copy);
        if (parsed.isError()) {
            // The codec's own message becomes the tooltip detail, while the visible text comes
            // from QuestEditor.invalid with a predicate that re-parses candidate JSON.
            fail(QuestEditor.invalid(copy, value -> Book.CODEC.parse(JsonOps.INSTANCE, value).isSuccess()),
                    Component.literal(parsed.error().get().message()));
            return false;
        }

        // Opening the new book's screen is passed as a callback only when creating; a false return
        // shows a busy message and keeps the editor open.
        if (!ClientEditor.send(List.of(new EditOp.PutBook(parsed.getOrThrow())),
                id == null ? () -> QuestScreen.open(bookId, "") : null)) {
            fail(Component.translatable("embersquesting.editor.busy"), null);
            return false;
        }
        pop();
        return true;
    }

    @Override
    public void escape() {
        // Passes the same unsaved-change test that the cancel button uses.
        escape(() -> !state().equals(initial));
    }

    @Override
    public void back() {
        // An unchanged editor closes without saving; otherwise save runs, and any failure keeps
        // the layer open with its error shown.
        if (state().equals(initial) || save()) pop();
    }

    private void fail(Component text, @Nullable Component raw) {
        // Replaced on every failure so an earlier codec message never lingers as the tooltip for a
        // later error.
        this.detail = raw;
        error.setText(text);
        error.setDisplay(true);
    }
}

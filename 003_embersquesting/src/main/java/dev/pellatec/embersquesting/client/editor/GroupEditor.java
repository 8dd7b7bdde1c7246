/*
 * Dialog layer for one group of a book. It encodes the group, or an empty one if the id is
 * missing, to JSON and builds a form over that JSON without the id field. On save it decodes the
 * JSON again and sends the whole book back with that group replaced. Unsaved changes are found by
 * comparing the JSON text with the snapshot taken once the form is built, a test shared by cancel,
 * escape and back.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Book;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

public final class GroupEditor extends Layer {

    private final String bookId;
    private final String id;
    private final JsonObject json;
    private final Label error = new Label();
    private final String initial;
    private @Nullable Component detail;

    public GroupEditor(String bookId, String id) {
        super("eq_layer_centered", Component.translatable("embersquesting.editor.edit_folder"));
        this.bookId = bookId;
        this.id = id;
        Book.Group group = ClientQuests.book().book(bookId).groups()
                .getOrDefault(id, new Book.Group("", "", Optional.empty()));
        this.json = Book.Group.CODEC.encodeStart(JsonOps.INSTANCE, group).getOrThrow().getAsJsonObject();
        size(320);
        // The id is the key the group is stored under, so it is not offered for editing.
        UIElement form = new UIElement().addClass("eq_form");
        form.addChild(JsonForm.build(json, EditorSchema.BOOK_GROUP.stream()
                        .filter(f -> !f.key().equals("id"))
                        .toList())
                .layout(l -> l.paddingAll(0)));
        error.addEventListener("hoverTooltips", e -> {
            if (detail != null) e.hoverTooltips = new HoverTooltips(List.of(detail), null, null, null, null);
        });
        error.addClass("eq_form_error");
        error.setDisplay(false);
        body.addChildren(form, error);
        initial = json.toString();
        footer.addChildren(cancel(() -> !json.toString().equals(initial)), primary("embersquesting.editor.done", this::save));
    }

    public boolean save() {
        var parsed = Book.Group.CODEC.parse(JsonOps.INSTANCE, json);
        if (parsed.isError()) {
            detail = Component.literal(parsed.error().get().message());
            // The tooltip carries the codec's own message, while the label shows what
            // QuestEditor.invalid derives by re-parsing the JSON.
            error.setText(QuestEditor.invalid(json, c -> Book.Group.CODEC.parse(JsonOps.INSTANCE, c).isSuccess()));
            error.setDisplay(true);
            return false;
        }
        Book book = ClientQuests.book().book(bookId);
        // A LinkedHashMap copy keeps group order: an existing id keeps its place and a new one
        // goes last.
        Map<String, Book.Group> groups = new LinkedHashMap<>(book.groups());
        groups.put(id, parsed.getOrThrow());
        // A false result from send shows the busy message, with detail cleared so no stale codec
        // message appears in the tooltip.
        if (!ClientEditor.send(List.of(new EditOp.PutBook(book.withGroups(groups))))) {
            detail = null;
            error.setText(Component.translatable("embersquesting.editor.busy"));
            error.setDisplay(true);
            return false;
        }
        pop();
        return true;
    }

    @Override
    public void escape() {
        escape(() -> !json.toString().equals(initial));
    }

    @Override
    public void back() {
        // Unchanged JSON just closes the layer; otherwise the layer closes only if save succeeds.
        if (json.toString().equals(initial) || save()) pop();
    }
}

/*
 * Builds a modal form for creating a chapter, editing one, or instantiating one from a template.
 * It works on a JSON copy of the chapter that the schema-driven inputs write into directly. The
 * title and id live in their own text fields. A snapshot of that JSON plus both fields is taken
 * after the form is built; cancel, escape and back compare against it to detect unsaved changes.
 * On save, the edit operations are built either from the template or by parsing the JSON back
 * through the chapter codec. They are then sent through ClientEditor, and the layer closes only if
 * the send is taken.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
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
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;

/**
 * Form for creating, editing or instantiating a chapter from a template. A new chapter opened
 * with a world style is selected once the server accepts it.
 */
public final class ChapterEditor extends Layer {

    /**
     * Working copy that the form inputs mutate in place; it never holds the id, which ops() adds
     * to a copy at save time.
     */
    private final JsonObject json;
    /**
     * Non-null only when editing an existing chapter; it hides the id field and stops a new book
     * property from being set on save.
     */
    @Nullable private final String id;
    /**
     * Non-null only when instantiating a template; the form then shows just title and id, and
     * saving goes through ClientTemplates instead of the codec.
     */
    @Nullable private final Chapter template;
    /**
     * Non-null marks a new world chapter: the world field is listed first and the chapter is
     * selected after acceptance. An empty string adds no style.
     */
    @Nullable private final String world;
    /**
     * The pattern limits typed ids to lowercase letters, digits and underscores, the same set
     * uniqueId produces.
     */
    private final TextField idField = JsonForm.text("", "[a-z0-9_]*");
    private final TextField titleField = JsonForm.text("", ".*");
    private final Label error = new Label();
    /**
     * Snapshot of state() that every dirty check compares against.
     */
    private final String initial;
    /**
     * Raw codec error shown as the error label's tooltip; null when the failure has no detail,
     * such as a busy editor.
     */
    @Nullable private Component detail;

    public ChapterEditor(@Nullable Chapter chapter) {
        this(chapter, false);
    }

    public ChapterEditor(@Nullable Chapter chapter, boolean fromTemplate) {
        this(chapter, fromTemplate, null);
    }

    private ChapterEditor(@Nullable Chapter chapter, boolean fromTemplate, @Nullable String world) {
        this(chapter, fromTemplate, world, null);
    }

    private ChapterEditor(@Nullable Chapter chapter, boolean fromTemplate,
                          @Nullable String world, @Nullable String group) {
        // The world heading wins over the chapter heading, since world chapters are always new.
        super("eq_layer_centered", world != null
                ? Component.translatable("embersquesting.editor.new_world")
                : heading(chapter, fromTemplate));
        this.world = world;
        this.template = fromTemplate ? chapter : null;
        // Editing a chapter keeps its existing id; new chapters and templates get one on save.
        id = chapter != null && !fromTemplate ? chapter.id() : null;
        // A new chapter or template instance starts from an empty object.
        json = chapter != null && !fromTemplate ? encode(chapter) : new JsonObject();
        // A chapter created under a group joins it.
        if (group != null) json.addProperty("group", group);
        // A world chapter carries its style and lands at the end of the current book.
        if (world != null) {
            if (!world.isEmpty()) json.addProperty("style", world);
            // Places the chapter after the last one in the open book: orders 0, 3 and 5 give 6. If
            // the book has no chapters, no order is written.
            ClientQuests.book().chapters().values().stream()
                    .filter(c -> c.book().equals(QuestScreen.book()))
                    .mapToInt(Chapter::order).max()
                    .ifPresent(last -> json.addProperty("order", last + 1));
        }
        build(chapter == null ? "" : chapter.title());
        // Taken after build, so anything the inputs write into the JSON while being built counts
        // as the starting state rather than as an edit.
        initial = state();
    }

    /** Opens a new-chapter form filed under the given group. */
    public static ChapterEditor in(String group) {
        return new ChapterEditor(null, false, null, group);
    }

    /** Opens a new-chapter form that starts with the given world style. */
    public static ChapterEditor world(String style) {
        // The style travels as the world argument, so even an empty style yields a world chapter.
        return new ChapterEditor(null, false, style);
    }

    private static Component heading(@Nullable Chapter chapter, boolean fromTemplate) {
        if (chapter == null) return Component.translatable("embersquesting.editor.new_chapter");
        // Chapter titles may carry legacy formatting codes.
        return fromTemplate
                ? Component.translatable("embersquesting.editor.chapter_from_template",
                        Description.legacy(chapter.title()))
                : Component.translatable("embersquesting.editor.edit_chapter");
    }

    /** Encodes the chapter for the form, leaving the id to the id field. */
    private static JsonObject encode(Chapter chapter) {
        // getOrThrow throws if the chapter cannot be encoded, so the form never opens on a partial
        // object.
        JsonObject out = Chapter.CODEC.encodeStart(JsonOps.INSTANCE, chapter).getOrThrow()
                .getAsJsonObject();
        // Removed so the JSON snapshot ignores the id; ops() restores it from the field or the
        // existing chapter.
        out.remove("id");
        return out;
    }

    private void build(String title) {
        size(320);
        // Set before mirrorId installs the title responder, so a prefilled template title does not
        // fill the id field; ops() derives one from the title if the field is still empty.
        titleField.setText(title);
        UIElement form = new UIElement().addClass("eq_form");
        form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.field.title"),
                titleField));
        // Only new chapters and template instances need an id, and it is checked against existing
        // chapter ids.
        if (id == null) {
            mirrorId(titleField, idField, "chapter",
                    ClientQuests.book().chapters()::containsKey);
            form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.field.id"),
                    idField));
        }
        // Template instances skip every schema field; the template supplies their content.
        if (template == null)
        for (EditorSchema.Field field : EditorSchema.CHAPTER.stream()
                .filter(f -> !f.key().equals("title"))
                // A new world chapter lists its world field first.
                .sorted(Comparator.comparing(f -> world == null || !f.key().equals("world")))
                .toList()) {
            Component label = Component.translatable(
                    "embersquesting.editor.field." + field.label());
            switch (field.key()) {
                // Defaults are a nested object edited with their own schema inside the chapter
                // JSON.
                case "defaults" -> form.addChildren(JsonForm.label(label),
                        JsonForm.build(QuestEditor.child(json, "defaults"),
                                EditorSchema.CHAPTER_DEFAULTS)
                                .layout(l -> l.paddingAll(0)));
                case "group" -> form.addChild(JsonForm.row(label, groups()));
                case "world" -> form.addChild(JsonForm.row(label, worldRow()));
                case "center_on" -> form.addChild(JsonForm.row(label, centerRow()));
                case "marker" -> form.addChild(JsonForm.marker(json, field));
                case "blocks" -> form.addChildren(JsonForm.label(label),
                        JsonForm.input(json, field));
                default -> form.addChild(JsonForm.row(label, JsonForm.input(json, field)));
            }
        }
        // The tooltip appears only while a raw error detail is held.
        error.addEventListener("hoverTooltips", e -> {
            if (detail != null) e.hoverTooltips = new HoverTooltips(List.of(detail), null, null, null, null);
        });
        error.addClass("eq_form_error");
        error.setText(Component.empty());
        // Hidden until fail() shows it.
        error.setDisplay(false);
        // Only the full form scrolls; a template shows just the title and id.
        if (template == null) {
            ScrollerView view = Scrollers.contain(new ScrollerView());
            // Fixed height so the form scrolls inside the layer.
            view.layout(l -> l.height(room(320, 110)));
            view.addScrollViewChild(form);
            body.addChildren(view, error);
        } else {
            body.addChildren(form, error);
        }
        // Cancel asks for confirmation only when state() differs from the snapshot.
        footer.addChildren(
                cancel(() -> !state().equals(initial)),
                primary("embersquesting.editor.done", this::save));
    }

    /** The center is either a quest reference or a point, never both. */
    private UIElement centerRow() {
        UIElement box = new UIElement().addClass("eq_form_resource");
        TextField point = JsonForm.text(JsonForm.vec2Text(json, "center_on"),
                JsonForm.floatsRegex(2));
        point.textFieldStyle(st -> st.placeholder(
                Component.translatable("embersquesting.editor.center_point")
                        .withStyle(ChatFormatting.GRAY)));
        // A non-empty quest reference replaces any point. Clearing the reference removes center_on
        // only when it held a string, so a typed point survives.
        Consumer<String> picked = ref -> {
            if (!ref.isEmpty()) {
                // Stored before the point text is cleared. If clearing fires the point responder,
                // it then finds a string rather than an array and leaves it alone.
                json.addProperty("center_on", ref);
                point.setText("");
                JsonForm.partial(point, false);
            } else if (json.get("center_on") instanceof JsonPrimitive) {
                json.remove("center_on");
            }
        };
        // One-element array so the responder below can swap in a fresh reference field that the
        // lambdas still see.
        RefField[] quest = {new RefField(RefField.Kind.QUEST,
                json.get("center_on") instanceof JsonPrimitive p
                ? p.getAsString() : "", picked)};
        // A valid pair such as "10 -4" is stored as an array. Text that does not parse removes a
        // stored array but never a stored quest string.
        point.setTextResponder(s -> {
            JsonArray parsed = JsonForm.floats(s, 2);
            if (parsed != null) {
                json.add("center_on", parsed);
                // Clear the quest reference only when one is held.
                if (!quest[0].value().isEmpty()) {
                    box.removeChild(quest[0]);
                    // A new empty field is built instead of clearing the old one, so picked never
                    // runs and the new array stays in place.
                    quest[0] = new RefField(RefField.Kind.QUEST, "", picked);
                    box.addChildAt(quest[0], 0);
                }
            } else if (json.get("center_on") instanceof JsonArray) {
                json.remove("center_on");
            }
            // Flags the field as partial only when it has text that does not parse; empty text is
            // a valid "no point".
            JsonForm.partial(point, parsed == null && !s.isEmpty());
        });
        return box.addChildren(quest[0], point);
    }

    /** World selector with buttons to edit the current world file or create a new one. */
    private UIElement worldRow() {
        UIElement box = new UIElement().addClass("eq_form_resource");
        // An anonymous class lets the saved callback call run() and rebuild this same row.
        Runnable fill = new Runnable() {
            @Override
            public void run() {
                box.clearAllChildren();
                UIElement selector = JsonForm.input(json, EditorSchema.world());
                selector.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(0));
                // A saved world becomes the chapter's choice and the row is rebuilt.
                Consumer<String> saved = key -> {
                    json.addProperty("world", key);
                    // Rebuilt so the selector shows the world key that was just saved.
                    run();
                };
                box.addChildren(selector,
                        JsonForm.glyph("\u270e", "embersquesting.editor.edit_world",
                                () -> QuestScreen.layers().push(
                                        new WorldEditor(editing(), saved)))
                                .setId("eq_world_edit"),
                        JsonForm.glyph("+", "embersquesting.editor.new_world_file",
                                () -> QuestScreen.layers().push(
                                        new WorldEditor(null, saved)))
                                .setId("eq_world_new"));
            }
        };
        fill.run();
        return box;
    }

    /** The world file the row should edit: the pending choice names it before anything is saved. */
    @Nullable
    private Identifier editing() {
        String picked = QuestEditor.string(json, "world");
        if (!picked.isEmpty()) {
            // A pending choice is used when it names a known world file.
            Identifier named = WorldDefs.name(picked);
            if (named != null && WorldDefs.ids().contains(named)) {
                return named;
            }
        }
        // An existing chapter edits the theme its world would resolve to with the pending choice
        // applied; a new chapter falls back to the default world.
        return id != null && ClientQuests.book().chapters().get(id) instanceof Chapter c
                ? WorldDefs.theme(c.withWorld(picked)).id() : WorldDefs.DEFAULT;
    }

    private Selector<String> groups() {
        String current = QuestEditor.string(json, "group");
        // An existing chapter lists the groups of its own book; a new one lists those of the open
        // book.
        Book book = ClientQuests.book().books().get(id != null
                && ClientQuests.book().chapters().get(id) instanceof Chapter c
                ? c.book() : QuestScreen.book());
        Map<String, Book.Group> groups = book == null ? Map.of() : book.groups();
        Selector<String> selector = new Selector<>();
        // The "none" entry and the current value always appear, even when the current group is
        // missing from the book. distinct() drops the duplicate when current is empty.
        selector.setCandidates(Stream.concat(Stream.of("", current),
                        groups.keySet().stream().sorted())
                .distinct().toList());
        selector.setCandidateUIProvider(UIElementProvider.text(v -> {
                    if (v == null || v.isEmpty()) {
                        return Component.translatable("embersquesting.editor.group.none");
                    }
                    Book.Group group = groups.get(v);
                    // A group name not found in the book is shown in red.
                    if (group == null) return Component.literal(v).withStyle(ChatFormatting.RED);
                    // Group titles may carry legacy formatting codes.
                    return group.title().isEmpty() ? Component.literal(v)
                            : Description.legacy(group.title());
                }));
        selector.setSelected(current);
        selector.setOnValueChanged(v -> JsonForm.choose(json, "group", v));
        return selector;
    }

    /** Fills the id from the title until the id field is edited by hand. */
    static void mirrorId(TextField title, TextField id, String fallback, Predicate<String> taken) {
        // Arrays hold mutable state that both responders share.
        String[] auto = {""};
        boolean[] touched = {false};
        // Writing the auto value back matches auto[0] and leaves touched false. Any other text
        // sets it for good through |=. For example, typing "iron" after the auto value "iron_age"
        // stops mirroring permanently.
        id.setTextResponder(s -> touched[0] |= !s.equals(auto[0]));
        title.setTextResponder(s -> {
            if (!touched[0]) {
                // A blank title clears the id instead of producing the fallback.
                auto[0] = s.isBlank() ? "" : ClientEditor.uniqueId(s, fallback, taken);
                id.setText(auto[0]);
            }
        });
    }

    private String state() {
        // Separators keep title and id text from running into the JSON text.
        return json + "|" + titleField.getText() + "|" + idField.getText();
    }

    public boolean save() {
        List<EditOp> ops = ops();
        // ops() has already shown the reason.
        if (ops == null) return false;
        // A new world chapter is selected once the server accepts it.
        Runnable accepted = world != null
                && ops.getFirst() instanceof EditOp.PutChapter put
                ? () -> QuestScreen.selectChapter(put.chapter().id()) : null;
        // send refuses while another edit, undo or redo awaits a reply; the form stays open with a
        // busy message.
        if (!ClientEditor.send(ops, accepted)) {
            fail(Component.translatable("embersquesting.editor.busy"));
            return false;
        }
        pop();
        return true;
    }

    @Override
    public void escape() {
        escape(() -> !state().equals(initial));
    }

    @Override
    public void back() {
        // An unchanged form closes directly; otherwise a failed save keeps it open with its error
        // shown.
        if (state().equals(initial) || save()) pop();
    }

    private void fail(Component text) {
        fail(text, null);
    }

    private void fail(Component text, @Nullable Component raw) {
        detail = raw;
        error.setText(text);
        error.setDisplay(true);
    }

    @Nullable
    private List<EditOp> ops() {
        String chapterId = id;
        if (chapterId == null) {
            chapterId = idField.getText();
            // An empty id field falls back to the title: "Iron Age" becomes iron_age, or
            // iron_age_2 if that is taken. A derived id is therefore always free.
            if (chapterId.isEmpty()) {
                chapterId = ClientEditor.uniqueId(titleField.getText(), "chapter",
                        ClientQuests.book().chapters()::containsKey);
            } else if (ClientQuests.book().chapters().containsKey(chapterId)) {
                fail(Component.translatable("embersquesting.editor.id_taken", chapterId));
                return null;
            }
        }
        if (template != null) {
            List<EditOp> ops = ClientTemplates.useChapter(ClientQuests.book(), template.id(),
                    ClientTemplates.chapters(), chapterId, titleField.getText(),
                    QuestScreen.book());
            // An empty operation list is reported as an id clash.
            if (ops.isEmpty()) {
                fail(Component.translatable("embersquesting.editor.id_taken", chapterId));
                return null;
            }
            return ops;
        }
        // Works on a copy, so a failed parse leaves the form's JSON and its dirty check untouched.
        JsonObject copy = json.deepCopy();
        copy.addProperty("id", chapterId);
        copy.addProperty("title", titleField.getText());
        // A brand-new chapter belongs to the book currently open.
        if (id == null) copy.addProperty("book", QuestScreen.book());
        DataResult<Chapter> result = Chapter.CODEC.parse(JsonOps.INSTANCE, copy);
        if (result.isError()) {
            // The short message comes from QuestEditor.invalid, which is given a validity test;
            // the codec's raw message becomes the tooltip.
            fail(QuestEditor.invalid(copy,
                            c -> Chapter.CODEC.parse(JsonOps.INSTANCE, c).isSuccess()),
                    Component.literal(result.error().get().message()));
            return null;
        }
        // Always a single PutChapter, whether the chapter is new or edited.
        return List.of(new EditOp.PutChapter(result.getOrThrow()));
    }
}

package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Toggle;
import com.lowdragmc.lowdraglib2.gui.ui.event.HoverTooltips;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.QuestPanel;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Scrollers;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Decimals;
import dev.pellatec.embersquesting.quest.IconSpec;
import dev.pellatec.embersquesting.quest.IconState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.tasks.Names;
import dev.pellatec.embersquesting.quest.text.ItemRef;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Create and edit one quest in a {@link Layer}.
 *
 * <p>The header bar holds the icon, its extra data and the title. The left column holds appearance, description,
 * icons, options, unknown text, requirements, failure and notifications; the right column holds tasks and rewards.</p>
 *
 * <p>All sections edit the one draft. {@link #revert} resets it to the loaded quest. {@link #apply} sends the draft to
 * the server.</p>
 */
public final class QuestEditor extends Layer {
    /**
     * Width each description preview line is clipped to.
     */
    private static final int PREVIEW = 60;
    /**
     * Undo history size.
     */
    private static final int STEPS = 100;
    /**
     * Every JSON option key shown in the options section.
     */
    static final Set<String> OPTIONS = Set.of(
            "visibility", "optional", "accept", "abandon", "tooltip", "style", "shape", "sequential",
            "complete", "progression", "hide_text_until_complete", "invisible_until_tasks",
            "invisible_until_complete", "invisible_until_deps_visible", "invisible_until_quests",
            "hide_lock_icon", "lines_in", "lines_out", "size", "offset", "icon_size", "icon_offset", "locked", "aliases");

    /**
     * The screen this editor was opened on.
     */
    private final QuestScreen screen;
    private final UIElement bar = new UIElement().addClass("eq_head_bar");
    private final ScrollerView left = Scrollers.contain(new ScrollerView());
    private final ScrollerView right = Scrollers.contain(new ScrollerView());
    private final Label status = new Label();
    private final Button done = JsonForm.button("embersquesting.editor.done", this::back);
    private final UIElement preview = new UIElement().addClass("eq_desc_preview");
    private final UIElement unknownPreview = new UIElement().addClass("eq_desc_preview");
    /**
     * The form, kept as JSON until it is applied.
     */
    private JsonObject draft = new JsonObject();
    /**
     * The last saved state. Equals the canonical {@link #draft} while nothing is unsaved.
     */
    private JsonObject base = new JsonObject();
    /**
     * The quest the form was loaded from.
     */
    @Nullable
    private Quest loaded;
    /**
     * The saved state before the last save was sent, restored when the server rejects it.
     */
    @Nullable
    private JsonObject sentFrom;
    /**
     * The local id of a quest just sent for creation, until the server's copy shows up. On rejection the editor goes
     * back to creating under it.
     */
    @Nullable
    private String created;
    /**
     * The quest being edited, or {@code null} while creating.
     */
    @Nullable
    private String id;
    /**
     * Chapter the quest belongs to.
     */
    private String chapter;
    /**
     * Whether the quest is new and the id derives from the title.
     */
    private boolean creating;
    /**
     * Whether the user typed the id. Once typed it no longer follows the title.
     */
    private boolean idTouched;
    /**
     * Whether the last apply sent a change and nothing was edited since.
     */
    private boolean saved;
    @Nullable
    private TextField idField;
    @Nullable
    private TextField nameField;
    @Nullable
    private DepsSection deps;
    @Nullable
    private EntryList tasks;
    @Nullable
    private EntryList rewards;
    /**
     * The reason shown in the footer after a failed apply.
     */
    @Nullable
    private Component error;
    /**
     * The codec error behind {@link #error}.
     */
    @Nullable
    private Component detail;
    /**
     * Last draft seen by the update loop.
     */
    private String seen = "";
    /**
     * Undo history: the draft before an edit. Newest first.
     */
    private final Deque<String> steps = new ArrayDeque<>();
    /**
     * Snapshot of the form, kept while the editor is suspended.
     */
    private static final class Pending {

        private final JsonObject draft;

        private final JsonObject base;

        @Nullable
        private final String id;

        private final String chapter;

        private final boolean creating;

        @Nullable
        private final Quest loaded;

        private final String local;

        @Nullable
        private final Component error;

        @Nullable
        private final String list;

        Pending(JsonObject draft, JsonObject base, @Nullable String id, String chapter, boolean creating,
                @Nullable Quest loaded, String local, @Nullable Component error, @Nullable String list) {
            this.draft = draft;
            this.base = base;
            this.id = id;
            this.chapter = chapter;
            this.creating = creating;
            this.loaded = loaded;
            this.local = local;
            this.error = error;
            this.list = list;
        }

        public JsonObject draft() {
            return draft;
        }

        public JsonObject base() {
            return base;
        }

        public @Nullable
        String id() {
            return id;
        }

        public String chapter() {
            return chapter;
        }

        public boolean creating() {
            return creating;
        }

        public @Nullable
        Quest loaded() {
            return loaded;
        }

        public String local() {
            return local;
        }

        public @Nullable
        Component error() {
            return error;
        }

        public @Nullable
        String list() {
            return list;
        }
    }

    /**
     * The editor on a loaded quest.
     */
    public QuestEditor(QuestScreen screen, Quest quest) {
        this(screen, quest.chapter());
        load(quest);
    }

    /**
     * The editor creating a quest at {@code x}, {@code y} inside {@code chapter}. Nothing exists on the server until
     * it is applied.
     */
    public QuestEditor(QuestScreen screen, String chapter, double x, double y) {
        this(screen, chapter);
        JsonObject blank = new JsonObject();
        blank.addProperty("title", "");
        blank.add("x", Decimals.CODEC.encodeStart(JsonOps.INSTANCE, x).getOrThrow());
        blank.add("y", Decimals.CODEC.encodeStart(JsonOps.INSTANCE, y).getOrThrow());
        this.creating = true;
        this.draft = blank;
        this.base = canonical();
        build();
    }

    /**
     * Restores an editor from a snapshot.
     */
    private QuestEditor(QuestScreen screen, Pending p) {
        this(screen, p.chapter());
        draft = p.draft();
        base = p.base();
        id = p.id();
        creating = p.creating();
        loaded = p.loaded();
        build();
        if (idField != null) idField.setText(p.local());
        error = p.error();
        updateStatus();
    }

    private QuestEditor(QuestScreen screen, String chapter) {
        super("eq_layer_full", Component.translatable("embersquesting.editor.edit"));
        this.screen = screen;
        this.chapter = chapter;
        title.setDisplay(false);
        head.addChildAt(bar, 1);
        UIElement columns = new UIElement().addClass("eq_columns");
        left.addClass("eq_column").addClass("eq_column_form");
        right.addClass("eq_column");
        columns.addChildren(left, right);
        body.addChild(columns);
        status.layout(l -> l.flexGrow(1).flexBasis(0));
        done.addClass("eq_primary");
        footer.addChildren(status, cancel(this::dirty),
                JsonForm.button("embersquesting.editor.revert", () -> {
                    if (!dirty()) {
                        revert();
                        return;
                    }
                    Confirm.dialog(Component.translatable("embersquesting.editor.discard_title"),
                            Component.translatable("embersquesting.editor.discard_confirm"),
                            "embersquesting.editor.discard", this::revert).show(getModularUI());
                }),
                done);
        status.addEventListener("hoverTooltips", e -> {
            if (error == null || detail == null) return;
            e.hoverTooltips = new HoverTooltips(List.of(detail), null, null, null, null);
        });
        // Undo history is recorded by polling: each tick the serialized draft is compared with the
        // last one seen, and any change pushes the previous text onto the history. Edits made
        // through any section are caught here without each form reporting them.
        addEventListener("tick", e -> {
            String now = draft.toString();
            if (now.equals(seen)) return;
            // The first push after build stores the draft as it was built, so undoing the first
            // edit returns to the loaded state.
            steps.push(seen);
            // The oldest entry is dropped once the history holds more than STEPS drafts, so at
            // most 100 undo steps are kept.
            if (steps.size() > STEPS) steps.removeLast();
            seen = now;
            // Any edit clears a shown apply error and the "Saved" mark, since both describe a
            // draft that no longer exists.
            error = null;
            saved = false;
            updateStatus();
        });
        addEventListener("keyDown", e -> {
            // Enter and keypad Enter inside a text field apply the form; other keys and other
            // targets pass through untouched.
            if ((e.keyCode != GLFW.GLFW_KEY_ENTER && e.keyCode != GLFW.GLFW_KEY_KP_ENTER)
                    || !(e.target instanceof TextField)) return;
            e.stopPropagation();
            apply();
        });
    }

    /**
     * The editor currently shown. Cleared when it closes.
     */
    @Nullable
    private static QuestEditor open;

    /**
     * The shown editor, but only while its screen is the current one.
     */
    @Nullable
    public static QuestEditor current() {
        return open != null && QuestScreen.current() == open.screen ? open : null;
    }

    /**
     * The shown editor, if it belongs to {@code screen}.
     */
    @Nullable
    public static QuestEditor on(QuestScreen screen) {
        return open != null && open.screen == screen ? open : null;
    }

    /**
     * Nothing to resume.
     */
    public static void forget() {
        pending = null;
    }

    /**
     * Whether the editor is suspended while quests are picked on the map for a dependency list.
     */
    public static boolean picking() {
        return pending != null && pending.list() != null;
    }

    @Nullable
    private static Pending pending;

    /**
     * Reopens a suspended editor on {@code screen} once nothing else is open.
     */
    public static void resume(QuestScreen screen) {
        Pending p = pending;
        // Resuming waits until no map pick is running, the editor mode is on, no editor is shown
        // and no other layer is open. Otherwise the snapshot stays pending for a later call.
        if (p == null || screen.picking() || !ClientEditor.active() || current() != null || !QuestScreen.layers().empty()) return;
        // The snapshot is taken before the existence check, so a vanished chapter or quest
        // discards it instead of retrying forever.
        pending = null;
        // Skipped once the chapter or quest being edited no longer exists.
        boolean gone = p.creating() ? !ClientQuests.book().chapters().containsKey(p.chapter())
                : p.id() == null || ClientQuests.book().quest(p.id()) == null;
        if (!gone) QuestScreen.layers().push(new QuestEditor(screen, p));
    }

    /**
     * Ends any map pick and applies unsaved changes.
     *
     * @return whether nothing remains to save
     */
    public static boolean flush() {
        QuestScreen screen = QuestScreen.current();
        if (picking() && screen != null) screen.pick(null);
        QuestEditor editor = current();
        // Returns true without saving when no editor is shown or nothing is unsaved; otherwise the
        // result of apply decides.
        return editor == null || !editor.dirty() || editor.apply();
    }

    @Override
    public Dialog show(ModularUI ui) {
        open = this;
        Dialog shown = super.show(ui);
        if (creating && nameField != null) nameField.focus();
        return shown;
    }

    @Override
    public void close() {
        if (open == this) open = null;
        super.close();
    }

    public void suspend() {
        // A clean draft, or one that applies now, leaves nothing to resume. Only a draft that
        // fails to apply is kept, with no dependency list, so picking() stays false.
        pending = dirty() && !apply() ? snapshot(null) : null;
    }

    /**
     * Validates the draft and sends it to the server. For an existing quest the position is taken from the book, not
     * from the form.
     *
     * @return {@code true} when the draft was sent or already matched the book
     */
    public boolean apply() {
        // While creating, the full id is built from the chapter and the id field. An empty field
        // falls back to the slug of the title, which is already unique, so only a typed id is
        // checked for collisions.
        String full = id;
        String local = idField == null ? "" : idField.getText();
        if (creating) {
            String prefix = chapter + '/';
            if (local.isEmpty()) {
                local = slug();
            } else if (ClientEditor.questTaken(ClientQuests.book(), prefix + local)) {
                fail(Component.translatable("embersquesting.editor.id_taken", local));
                return false;
            }
            // For example chapter "intro" and id "first_steps" give "intro/first_steps".
            full = prefix + local;
        }
        Quest current = ClientQuests.book().quest(full);
        if (current != null && !creating) {
            // The form does not edit the position; keep the current one.
            draft.add("x", Decimals.CODEC.encodeStart(JsonOps.INSTANCE, current.x()).getOrThrow());
            draft.add("y", Decimals.CODEC.encodeStart(JsonOps.INSTANCE, current.y()).getOrThrow());
        }
        // parse adds id and chapter to the JSON it gets, so it works on a copy to keep the draft
        // free of them.
        DataResult<Quest> result = parse(draft.deepCopy(), full);
        if (result.isError()) {
            // The footer names the first broken entry or field; the codec's own message is kept as
            // the hover tooltip.
            fail(invalid(), Component.literal(result.error().get().message()));
            return false;
        }
        Quest quest = result.getOrThrow();
        // An unchanged existing quest sends nothing but still counts as success; base is refreshed
        // so the form reads as clean.
        if (!creating && quest.equals(current)) {
            base = canonical();
            updateStatus();
            return true;
        }
        // A send that is not accepted leaves every field as it was, so the same apply can be tried
        // again.
        if (!ClientEditor.send(List.of(new EditOp.PutQuest(quest)))) {
            fail(Component.translatable("embersquesting.editor.busy"));
            return false;
        }
        // sentFrom and created record what to roll back if the server rejects this edit: the
        // previous base of an existing quest, or the local id of a new one.
        sentFrom = creating ? null : base;
        created = creating ? local : null;
        base = encode(quest);
        loaded = quest;
        // After a create the editor switches to editing the new id and rebuilds from the encoded
        // quest, so the id field disappears and the map selects the new quest.
        if (creating) {
            creating = false;
            id = full;
            draft = base.deepCopy();
            build();
            screen.selectQuest(full);
        }
        error = null;
        saved = true;
        // The applied draft becomes the tick loop's baseline, so the apply itself is not recorded
        // as an undo step and does not clear "Saved".
        seen = draft.toString();
        updateStatus();
        return true;
    }

    /**
     * Whether the draft differs from the last saved state.
     */
    public boolean dirty() {
        // The draft is compared in codec form, so key order or default values alone do not count
        // as changes. A draft that does not parse is compared raw and so normally reads as dirty.
        return !canonical().equals(base);
    }

    public void undoStep() {
        if (steps.isEmpty()) return;
        // Undo replaces the draft and rebuilds every section. The next tick sees the restored text
        // as a change and pushes the undone state, so undoing twice in a row swaps between the two
        // drafts.
        draft = JsonParser.parseString(steps.pop()).getAsJsonObject();
        build();
    }

    /**
     * Saves and closes. The Done button.
     *
     * @return whether the editor closed
     */
    public boolean leave() {
        boolean sending = dirty();
        if (sending && !apply()) return false;
        // Remember this editor only when a save went out, so a rejection can reopen it.
        sent = sending && (sentFrom != null || created != null) ? this : null;
        pop();
        return true;
    }

    /**
     * The closed editor whose save is still out. Cleared when the server answers.
     */
    @Nullable
    private static QuestEditor sent;

    /**
     * Handles the server's answer to the last edit. On rejection the editor's saved state is rolled back, reopening a
     * closed editor if needed.
     */
    public static void result(boolean ok) {
        QuestEditor closed = sent;
        // Cleared before checking the answer, so each server reply reopens at most one editor.
        sent = null;
        if (ok) return;
        QuestEditor editor = current();
        if (editor != null) editor.rejected();
        else if (closed != null && QuestScreen.current() != null) {
            closed.rejected();
            pending = closed.snapshot(null);
            resume(QuestScreen.current());
        }
    }

    @Override
    public void escape() {
        escape(this::dirty);
    }

    @Override
    public void back() {
        leave();
    }

    /**
     * Closes without applying.
     */
    public void discard() {
        pop();
    }

    /**
     * Resets the form to the loaded quest, or to a blank one while creating.
     */
    public void revert() {
        // A blank draft keeps the position it had, because a new quest's position comes only from
        // where it was placed.
        if (creating || loaded == null) {
            JsonObject blank = new JsonObject();
            blank.addProperty("title", "");
            blank.add("x", draft.get("x"));
            blank.add("y", draft.get("y"));
            draft = blank;
            build();
            return;
        }
        load(loaded);
    }

    public void rejected() {
        // The quest was never created, so start over under the same id instead
        // of letting Done compare against a base nothing was saved to.
        if (created != null) {
            String local = created;
            created = null;
            creating = true;
            id = null;
            loaded = null;
            base = new JsonObject();
            saved = false;
            build();
            if (idField != null) idField.setText(local);
            return;
        }
        // An edit of an existing quest puts back the base from before the send, so the rejected
        // draft shows as unsaved again.
        if (sentFrom == null) return;
        base = sentFrom;
        sentFrom = null;
        saved = false;
        updateStatus();
    }

    /**
     * Follows the book's copy of the quest while the form has no unsaved changes.
     */
    public void sync() {
        // Only the top layer follows the book, and only for a saved quest; while creating there is
        // nothing on the server to follow.
        if (creating || id == null || QuestScreen.layers().top() != this) return;
        Quest quest = ClientQuests.book().quest(id);
        // The server's copy has appeared, so the creation can no longer be rejected.
        if (quest != null) created = null;
        if (quest == null || dirty()) return;
        JsonObject now = encode(quest);
        // The book still shows the state from before our save, so the save has not arrived yet;
        // sentFrom is kept for a possible rejection.
        if (now.equals(sentFrom)) return;
        sentFrom = null;
        // A changed book copy reloads the form, which also clears undo history; an equal one only
        // updates the quest revert goes back to.
        if (!now.equals(base)) load(quest);
        else loaded = quest;
    }

    public void openDeps(String list) {
        if (deps == null) return;
        DepsSection section = deps;
        QuestScreen.layers().push(new QuestPicker(list, id == null ? "" : id, section.ids(list),
                ids -> ids.forEach(q -> section.add(list, q)), () -> pickOnMap(list)));
    }

    public void pickOnMap(String list) {
        if (deps == null) return;
        DepsSection section = deps;
        // The snapshot carries the list name, which makes picking() true until it is consumed or
        // forgotten.
        pending = snapshot(list);
        QuestScreen.layers().closeAll();
        screen.pick(q -> section.toggle(list, q), () -> section.ids(list), id);
    }

    public void openDescription() {
        String title = string(draft, "title");
        openText(draft, title.isEmpty() ? Component.literal("?") : Description.legacy(title), () -> showPreview(preview, draft));
    }

    /**
     * Edits a quest's or "Unknown quest"'s description in its own {@link DescriptionEditor} pane.
     */
    private static void openText(JsonObject owner, Component heading, Runnable refresh) {
        QuestScreen.layers().push(new DescriptionEditor(heading, JsonForm.strings(owner.get("description")), lines -> {
            List<String> kept = new ArrayList<>(lines);
            while (!kept.isEmpty() && kept.getLast().isBlank()) kept.removeLast();
            if (kept.isEmpty()) owner.remove("description");
            else {
                JsonArray array = new JsonArray();
                kept.forEach(line -> array.add(JsonForm.line(line)));
                owner.add("description", array);
            }
            refresh.run();
        }));
    }

    /**
     * Starts adding an entry to the {@code tasks} or {@code rewards} list.
     */
    public void openAdd(String section) {
        EntryList list = section.equals("tasks") ? tasks : rewards;
        if (list != null) list.openAdd();
    }

    /**
     * Opens the {@code section} list entry at {@code index}.
     */
    public void expand(String section, int index) {
        EntryList list = section.equals("tasks") ? tasks : rewards;
        if (list != null) list.expand(index);
    }

    /**
     * The quest this layer edits, or {@code null} while it is creating one.
     */
    @Nullable
    public String questId() {
        return id;
    }

    public String chapter() {
        return chapter;
    }

    private Pending snapshot(@Nullable String list) {
        return new Pending(draft, base, id, chapter, creating, loaded, idField == null ? "" : idField.getText(), error, list);
    }

    private void load(Quest quest) {
        steps.clear();
        creating = false;
        id = quest.id();
        chapter = quest.chapter();
        loaded = quest;
        base = encode(quest);
        draft = base.deepCopy();
        build();
    }

    /**
     * Rebuilds the header bar and both columns over {@link #draft}.
     */
    private void build() {
        // Handlers below capture this object. A later build with a new draft makes fresh handlers,
        // so old ones never write into the replaced draft.
        JsonObject json = draft;
        bar.clearAllChildren();
        left.clearAllScrollViewChildren();
        right.clearAllScrollViewChildren();
        error = null;
        Runnable changed = this::updateStatus;
        // Extra item data appended to the icon id.
        TextField data = JsonForm.text(ItemRef.parse(string(json, "icon"), 1).nbt(), ".*");
        data.textFieldStyle(st -> st.placeholder(Component.translatable("embersquesting.editor.icon_data_hint")
                .withStyle(ChatFormatting.GRAY)));
        data.style(st -> st.tooltips(Component.translatable("embersquesting.editor.icon_data_tip")));
        data.layout(l -> l.width(96).flexShrink(0));
        // Blank data is always allowed. Otherwise the id plus data must parse against the level's
        // registries, so this needs a loaded level.
        data.setTextValidator(s -> s.isBlank() || ItemRef.parse(
                ItemRef.id(string(json, "icon")) + s.trim(), 1)
                .applies(Minecraft.getInstance().level.registryAccess()));
        data.setActive(holdsData(string(json, "icon")));
        RefField icon = RefField.icon(string(json, "icon"), v -> {
            if (v.isEmpty()) json.remove("icon");
            else json.addProperty("icon", v);
            data.setText(ItemRef.parse(v, 1).nbt());
            data.setActive(holdsData(v));
        });
        data.setTextResponder(s -> {
            String id = ItemRef.id(string(json, "icon"));
            // Data is ignored for a tag, a texture or an empty icon, since those cannot carry it.
            if (!holdsData(id)) return;
            json.addProperty("icon", id + s.trim());
            icon.show(id + s.trim());
        });
        TextField name = JsonForm.text(string(json, "title"), ".*");
        nameField = name;
        name.textFieldStyle(st -> st.placeholder(Component.translatable("embersquesting.editor.title_hint")
                .withStyle(ChatFormatting.GRAY)));
        name.layout(l -> l.flexGrow(1).flexShrink(1).minWidth(120).maxWidth(300));
        bar.addChildren(icon, data, name);
        Chapter owner = ClientQuests.book().chapters().get(chapter);
        Component where = owner == null ? Component.literal(chapter) : Description.legacy(owner.title());
        if (creating) {
            TextField local = JsonForm.text("", "[a-z0-9_]*");
            idField = local;
            local.layout(l -> l.width(100).flexShrink(0));
            // A rebuild while creating resets the flag, so the id follows the title again until
            // typed.
            idTouched = false;
            Runnable placeholder = () -> local.textFieldStyle(st ->
                    st.placeholder(Component.literal(slug()).withStyle(ChatFormatting.GRAY)));
            name.setTextResponder(s -> {
                json.addProperty("title", s);
                placeholder.run();
                if (!idTouched) local.setText(slug());
            });
            // Typing the slug itself, or clearing the field, counts as untouched, so the id keeps
            // following the title.
            local.setTextResponder(s -> idTouched = !s.isEmpty() && !s.equals(slug()));
            placeholder.run();
            bar.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.field.id")), local,
                    hint(Component.translatable("embersquesting.editor.new_quest_at",
                                    json.get("x").getAsNumber(), json.get("y").getAsNumber())
                            .append(" · ").append(where)));
        } else {
            idField = null;
            name.setTextResponder(s -> json.addProperty("title", s));
            bar.addChild(hint(Component.literal(id + " · ").append(where)));
        }
        UIElement description = new UIElement().addClass("eq_form");
        UIElement row = new UIElement().addClass("eq_form_row").addClass("eq_desc_row");
        description.addChild(row);
        row.addChildren(JsonForm.label(Component.translatable("embersquesting.editor.field.description")),
                preview,
                JsonForm.button("embersquesting.editor.edit", this::openDescription));
        // The shared preview element is refilled here and reused across rebuilds rather than
        // recreated.
        showPreview(preview, draft);
        tasks = new EntryList(json, "tasks", EditorSchema.TASKS, changed);
        rewards = new EntryList(json, "rewards", EditorSchema.REWARDS, changed);
        deps = new DepsSection(child(json, "deps"), this, changed);
        deps.addClass("eq_form");
        left.addScrollViewChildren(
                section("appearance").layout(l -> l.marginTop(0)),
                description,
                section("icons"), icons(json),
                section("options"), repeat(JsonForm.build(json, EditorSchema.QUEST.stream()
                        .filter(f -> OPTIONS.contains(f.key())).toList(),
                        id == null ? Set.of() : Set.of(id)), json),
                section("unknown"), unknown(json),
                section("requirements"), deps, new EntryList(json, "start", EditorSchema.CONDITIONS, changed),
                section("failure"), failure(json, changed),
                section("notifications"), notify(json));
        right.addScrollViewChildren(tasks, rewards);
        // A rebuild sets the baseline to the new draft, so building itself is never recorded as an
        // edit.
        seen = json.toString();
        updateStatus();
        // Focus is only possible once the layer is attached to a UI; show() focuses the title on
        // first open.
        if (creating && getModularUI() != null) name.focus();
    }

    /**
     * Shows the first two lines of {@code owner}'s description, clipped, or a hint when it is empty.
     */
    private static void showPreview(UIElement into, JsonObject owner) {
        into.clearAllChildren();
        List<Component> lines = new ArrayList<>();
        List<String> text = new ArrayList<>();
        if (owner.get("description") instanceof JsonArray array)
            array.forEach(e -> {
                if (e.isJsonPrimitive()) text.add(e.getAsString());
            });
        for (List<Component> paragraph : Description.paragraphs(text,
                Minecraft.getInstance().level.registryAccess()))
            lines.addAll(paragraph);
        if (lines.isEmpty()) {
            into.addChild(hint(Component.translatable("embersquesting.editor.empty.description")));
            return;
        }
        // At most two lines are shown, each clipped to PREVIEW and reduced to plain text, so
        // styling is dropped in the preview.
        into.addChild(QuestPanel.paragraph(lines.subList(0, Math.min(2, lines.size())).stream()
                .<Component>map(c -> Component.literal(Description.clip(c, PREVIEW).getString())).toList()));
    }

    static UIElement section(String key) {
        Label label = new Label();
        label.setText(Component.translatable("embersquesting.editor.section." + key));
        label.addClass("eq_section_title");
        UIElement section = new UIElement().addClass("eq_section_head");
        section.addChildren(label, new UIElement().addClass("eq_rule"));
        return section;
    }

    private static Label hint(Component text) {
        Label label = new Label();
        label.setText(text);
        label.addClass("eq_dep_chapter").addClass("eq_hint");
        return label;
    }

    /**
     * "Repeat" is the presence of the {@code repeat} object, so the fields under it stay filled in while the toggle
     * is off and switching it back on brings every value back.
     */
    static UIElement repeat(UIElement form, JsonObject json) {
        // A detached object is used when the key is missing; it is only added to the quest when
        // the toggle turns on.
        JsonObject repeat = json.get("repeat") instanceof JsonObject obj ? obj : new JsonObject();
        UIElement cooldown = JsonForm.build(repeat, EditorSchema.REPEAT);
        cooldown.setDisplay(json.has("repeat"));
        Toggle toggle = new Toggle().noText();
        toggle.setOn(json.has("repeat"));
        toggle.setOnToggleChanged(on -> {
            if (on) json.add("repeat", repeat);
            else json.remove("repeat");
            cooldown.setDisplay(on);
        });
        form.addChildren(JsonForm.row(Component.translatable("embersquesting.editor.field.repeat"), toggle),
                cooldown);
        return form;
    }

    private UIElement icons(JsonObject json) {
        JsonObject icons = json.get("icons") instanceof JsonObject obj ? obj : new JsonObject();

        UIElement form = new UIElement().addClass("eq_form");
        for (IconState state : IconState.values()) {
            String key = state.getSerializedName();
            Component label = Component.translatable("embersquesting.editor.icon_state." + key);
            // An icon already given as an object with layers is edited as raw JSON instead of a
            // single reference.
            if (icons.get(key) instanceof JsonObject) {
                form.addChild(JsonForm.row(label, JsonForm.input(icons, EditorSchema.Field.of(key, EditorSchema.Kind.JSON))));
                continue;
            }
            RefField field = RefField.icon(string(icons, key), v -> {
                if (v.isEmpty()) icons.remove(key);
                else icons.addProperty(key, v);
                // The icons key is removed when its last state is cleared, so an empty object
                // never reaches the codec.
                if (icons.isEmpty()) json.remove("icons");
                else json.add("icons", icons);
            });
            UIElement row = JsonForm.row(label, field);
            row.addChild(JsonForm.glyph("{}", "embersquesting.editor.icons.layers", () -> {
                JsonObject layer = new JsonObject();
                // The current value becomes the first layer, as a texture or an item depending on
                // its form.
                if (!field.value().isEmpty()) layer.addProperty(QuestNode.isTexture(field.value()) ? "texture" : "item", field.value());
                JsonArray layers = new JsonArray();
                layers.add(layer);
                JsonObject spec = new JsonObject();
                spec.add("layers", layers);
                icons.add(key, spec);
                json.add("icons", icons);
                // The row must switch from a reference field to a JSON editor, which only a
                // rebuild does.
                build();
            }));
            form.addChild(row);
        }
        Label hint = hint(Component.translatable("embersquesting.editor.icons.hint"));
        hint.textStyle(st -> st.textWrap(TextWrap.WRAP).adaptiveWidth(false).adaptiveHeight(true));
        hint.layout(l -> l.widthPercent(100));
        hint.style(st -> st.tooltips(Component.translatable("embersquesting.editor.icons.example")));
        form.addChild(hint);
        return form;
    }

    /**
     * The title and description stored under the quest's {@code unknown} object.
     */
    private UIElement unknown(JsonObject json) {
        JsonObject unknown = child(json, "unknown");
        UIElement form = new UIElement().addClass("eq_form");
        form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.field.unknown_title"),
                JsonForm.input(unknown, EditorSchema.UNKNOWN.get(0))));
        UIElement row = new UIElement().addClass("eq_form_row").addClass("eq_desc_row");
        Component name = Component.translatable("embersquesting.editor.field.unknown_description");
        row.addChildren(JsonForm.label(name), unknownPreview,
                JsonForm.button("embersquesting.editor.edit", () ->
                        openText(unknown, Component.translatable("embersquesting.editor.section.unknown"),
                                () -> showPreview(unknownPreview, unknown))));
        JsonForm.tip(row, name);
        form.addChild(row);
        showPreview(unknownPreview, unknown);
        return form;
    }

    private static UIElement notify(JsonObject json) {
        JsonObject notify = child(json, "notify");
        UIElement form = new UIElement().addClass("eq_form");
        for (EditorSchema.Field field : EditorSchema.NOTIFY) {
            form.addChild(JsonForm.row(Component.translatable("embersquesting.editor.notify." + field.key()),
                    JsonForm.input(notify, field)));
        }
        return form;
    }

    private static UIElement failure(JsonObject json, Runnable changed) {
        JsonObject fail = json.get("fail") instanceof JsonObject obj ? obj : new JsonObject();
        JsonObject retry = fail.get("retry") instanceof JsonObject r ? r : new JsonObject();
        // A missing retry type shows the first option of RETRY, without writing it until the user
        // changes the selector.
        String mode = string(retry, "type").isEmpty() ? EditorSchema.RETRY.getFirst() : string(retry, "type");
        UIElement cooldown = JsonForm.build(retry, EditorSchema.COOLDOWN);
        cooldown.setDisplay(mode.equals("cooldown"));

        Selector<String> retries = new Selector<>();
        retries.setCandidates(EditorSchema.RETRY);
        retries.setCandidateUIProvider(UIElementProvider.text(v -> Component.translatable(
                "embersquesting.editor.retry." + v)));
        retries.setSelected(mode);
        retries.setOnValueChanged(v -> {
            retry.addProperty("type", v);
            // retry is added to fail only on a change, but fail itself stays detached until the
            // failure toggle is on.
            fail.add("retry", retry);
            cooldown.setDisplay(v.equals("cooldown"));
            changed.run();
        });

        UIElement retryForm = new UIElement().addClass("eq_form");
        retryForm.addChildren(JsonForm.row(Component.translatable("embersquesting.editor.field.retry"), retries),
                cooldown);
        UIElement body = new UIElement();
        body.addChildren(new EntryList(fail, "on", EditorSchema.TRIGGERS, changed),
                new EntryList(fail, "consequences", EditorSchema.OPTIONS, changed),
                retryForm);
        body.setDisplay(json.has("fail"));

        Toggle toggle = new Toggle().noText();
        toggle.setOn(json.has("fail"));
        toggle.setOnToggleChanged(on -> {
            if (on) json.add("fail", fail);
            else json.remove("fail");
            body.setDisplay(on);
            changed.run();
        });
        UIElement box = new UIElement().addClass("eq_form");
        box.addChildren(JsonForm.row(Component.translatable("embersquesting.editor.field.fail"), toggle), body);
        return box;
    }

    /**
     * Marks the Done button while there are unsaved changes, and shows in the footer the last error, "Unsaved
     * changes", "Saved" after an apply, or nothing.
     */
    private void updateStatus() {
        if (dirty()) done.addClass("__confirm-button__");
        else done.removeClass("__confirm-button__");
        status.removeClass("eq_form_error");
        status.removeClass("eq_saved");
        if (error != null) {
            status.addClass("eq_form_error");
            status.setText(error);
        } else if (dirty()) {
            status.setText(Component.translatable("embersquesting.editor.unsaved"));
        } else {
            status.setText(saved ? Component.translatable("embersquesting.editor.saved") : Component.empty());
            if (saved) status.addClass("eq_saved");
        }
    }

    private void fail(Component message) {
        fail(message, null);
    }

    private void fail(Component message, @Nullable Component raw) {
        error = message;
        detail = raw;
        updateStatus();
    }

    /**
     * Names what made the draft fail to parse: the first invalid task or reward, otherwise a field.
     */
    private Component invalid() {
        int task = EntryList.invalid(draft, "tasks", EditorSchema.TASKS);
        if (task >= 0) return Component.translatable("embersquesting.editor.invalid.task", task + 1);
        int reward = EntryList.invalid(draft, "rewards", EditorSchema.REWARDS);
        if (reward >= 0) return Component.translatable("embersquesting.editor.invalid.reward", reward + 1);
        String full = id == null ? chapter + "/quest" : id;
        return invalid(draft, json -> parse(json, full).isSuccess());
    }

    /**
     * Names the first field whose removal makes {@code json} valid, or gives a generic message when none does.
     */
    static Component invalid(JsonObject json, Predicate<JsonObject> valid) {
        // Each top-level key is removed in turn, in the object's order; the first removal that
        // makes the rest parse is named. The check parses once per key.
        for (String key : json.keySet()) {
            JsonObject without = json.deepCopy();
            without.remove(key);
            if (valid.test(without))
                return Component.translatable("embersquesting.editor.invalid.field",
                        Component.translatableWithFallback("embersquesting.editor.field." + key, Names.humanize(key)));
        }
        return Component.translatable("embersquesting.editor.invalid");
    }

    /**
     * The slugified title, made unique within the chapter.
     */
    private String slug() {
        String prefix = chapter + '/';
        return ClientEditor.uniqueId(string(draft, "title"), "quest",
                id -> ClientEditor.questTaken(ClientQuests.book(), prefix + id));
    }

    /**
     * The draft as the codec would encode it, or the raw draft when it does not parse.
     */
    private JsonObject canonical() {
        // While creating, a placeholder id under the chapter is used, because the codec needs an
        // id before one is chosen.
        return parse(draft.deepCopy(), id == null ? chapter + "/quest" : id).result()
                .map(QuestEditor::encode).orElse(draft);
    }

    private DataResult<Quest> parse(JsonObject json, String full) {
        // The codec needs id and chapter; encode strips them again.
        json.addProperty("id", full);
        json.addProperty("chapter", chapter);
        // An unknown section with a blank title and no description is removed, since child()
        // creates it empty whenever the form is built.
        if (json.get("unknown") instanceof JsonObject unknown
                && string(unknown, "title").isBlank() && !unknown.has("description")) {
            // An empty unknown section is dropped.
            json.remove("unknown");
        }
        return Quest.CODEC.parse(JsonOps.INSTANCE, json);
    }

    /**
     * Encodes a quest with the id and chapter removed.
     */
    static JsonObject encode(Quest quest) {
        JsonObject json = Quest.CODEC.encodeStart(JsonOps.INSTANCE, quest).getOrThrow().getAsJsonObject();
        json.remove("id");
        json.remove("chapter");
        return json;
    }

    /**
     * Whether {@code icon} is set and is neither a tag nor a texture, so it can carry extra data.
     */
    private static boolean holdsData(String icon) {
        return !icon.isEmpty() && !icon.startsWith("#") && !IconSpec.isTexture(icon);
    }

    static String string(JsonObject json, String key) {
        return json.get(key) != null && json.get(key).isJsonPrimitive() ? json.get(key).getAsString() : "";
    }

    static JsonObject child(JsonObject parent, String key) {
        // Creates and attaches an empty object when the key is missing or not an object, so every
        // form section writes into the draft directly.
        if (parent.get(key) instanceof JsonObject obj) return obj;
        JsonObject fresh = new JsonObject();
        parent.add(key, fresh);
        return fresh;
    }
}

/*
 * Edits a quest's dependency JSON in place and renders it as one block per list. Every mutation
 * (add, toggle, remove, count edit) writes straight into the shared `deps` object, clamps the min
 * count, rebuilds the blocks and then runs the `changed` callback. The min list is stored
 * differently from the others: its refs sit under `min.of` next to `min.count`, while the other
 * lists are plain arrays keyed by list name. `array` hides that difference from the callers. Cycle
 * checks run against the client's current book through `Requirements`.
 */
package dev.pellatec.embersquesting.client.editor;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestNode;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.Requirements;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Quest;

import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * The dependency block of a quest form: one block per list (all, any, min,
 * exclusive), each with its refs as rows and buttons to add quests or chapters.
 */
public final class DepsSection extends UIElement {

    /**
     * The order here is the order the blocks appear on screen.
     */
    private static final List<String> LISTS = List.of("all", "any", "min", "exclusive");

    /**
     * Shared with the caller and mutated directly, so the caller sees every edit without a copy
     * being handed back.
     */
    private final JsonObject deps;
    private final QuestEditor owner;
    private final Runnable changed;
    /**
     * The count the user asked for, at least 1, kept apart from the stored value so it survives
     * while the min list has fewer refs than that.
     */
    private int count;

    public DepsSection(JsonObject deps, QuestEditor owner, Runnable changed) {
        this.deps = deps;
        this.owner = owner;
        this.changed = changed;
        // Seed the count from an existing min block.
        count = deps.get("min") instanceof JsonObject m && m.get("count") instanceof JsonElement c && c.isJsonPrimitive()
                ? c.getAsInt() : 1;
        refresh();
    }

    /**
     * Each row captures its array index for removal, so any change to a list must go through this
     * full rebuild or the remaining rows would point at shifted indices.
     */
    public void refresh() {
        clearAllChildren();
        for (var list : LISTS) addChild(block(list));
    }

    /**
     * Adds a ref unless it is the quest itself, already listed, or would form a
     * cycle. Exclusive refs and quests without an id skip the cycle check.
     */
    void add(String list, String id) {
        // A self-reference is dropped silently, with no toast.
        if (id.equals(owner.questId())) return;
        // A quest with no id yet has nothing to form a cycle with, so only saved quests on
        // non-exclusive lists are checked.
        if (!list.equals("exclusive") && owner.questId() != null && Requirements.cycles(ClientQuests.book(), owner.questId(), id)) {
            Toasts.push(Component.translatable("embersquesting.editor.dep_cycle"), Component.empty(), ItemStack.EMPTY);
            return;
        }
        // Created here so the new ref lands in the JSON even when the list key did not exist yet.
        var ids = array(list, true);
        // A duplicate ref is ignored without refreshing or signalling a change.
        for (var e : ids) if (e.getAsString().equals(id)) return;
        ids.add(id);
        // Adding a ref can raise the stored min count: with a wanted count of 3 and refs going
        // from 2 to 3, `count` is stored as 3.
        syncMin();
        refresh();
        changed.run();
    }

    /** Removes {@code id} if listed, otherwise adds it. */
    void toggle(String list, String id) {
        // Looked up without creating, so toggling on an absent list stores nothing unless `add`
        // actually adds a ref.
        var ids = array(list, false);
        for (int i = 0; i < ids.size(); i++) {
            if (ids.get(i).getAsString().equals(id)) { remove(list, ids, i); return; }
        }
        add(list, id);
    }

    /** The refs currently on {@code list}. */
    Set<String> ids(String list) {
        // A detached copy; changing the set does not touch the JSON.
        var ids = new HashSet<String>();
        array(list, false).forEach(e -> ids.add(e.getAsString()));
        return ids;
    }

    private UIElement block(String list) {
        var block = new UIElement().addClass("eq_dep_block");
        var head = new UIElement().addClass("eq_entry_row");
        head.addClass("eq_dep_head_row");
        if (list.equals("min")) {
            // The min header reads as "count field, of", followed by its refs.
            head.addChildren(head("embersquesting.editor.field.min_count"), count(), head("embersquesting.editor.deps.of"));
        } else {
            head.addChild(head("embersquesting.editor.deps." + list));
        }
        // An empty list shows a hint in its header.
        var ids = array(list, false);
        if (ids.isEmpty()) {
            var none = head("embersquesting.editor.empty.deps");
            none.addClass("eq_hint");
            head.addChild(none);
        } else {
            head.addChild(new UIElement().addClass("eq_dep_spacer"));
        }
        // ≡ picks a chapter from a menu, + opens the quest picker, the map icon picks on the map.
        var chapter = JsonForm.glyph("≡", "embersquesting.editor.add_chapter_dep", () -> {});
        // The click handler needs the `UIEvent` to place the menu, which the Runnable passed to
        // `glyph` does not supply, so the handler is replaced here.
        chapter.setOnClick(e -> chapters(list, e));
        head.addChildren(JsonForm.glyph("+", "embersquesting.editor.add", () -> owner.openDeps(list)),
            chapter,
            JsonForm.icon("eq_ic_map", "embersquesting.editor.pick_on_map", () -> owner.pickOnMap(list)));
        var rows = new UIElement().addClass("eq_rows");
        block.addChild(head);
        for (int i = 0; i < ids.size(); i++) rows.addChild(row(list, ids, i));
        // Hidden when empty, so an unused list takes no space.
        rows.setDisplay(!ids.isEmpty());
        block.addChild(rows);
        return block;
    }

    private void chapters(String list, UIEvent e) {
        // Chapters already on this list are hidden, and so is the quest's own chapter unless the
        // list is exclusive; the rest are sorted by book, then order, then id.
        var taken = ids(list);
        var open = ClientQuests.book().chapters().values().stream()
            .filter(c -> !taken.contains("chapter:" + c.id()) && (list.equals("exclusive") || !c.id().equals(owner.chapter())))
            .sorted(Comparator.comparing(Chapter::book).thenComparingInt(Chapter::order).thenComparing(Chapter::id)).toList();
        // With nothing left to offer, no menu opens at all.
        if (open.isEmpty()) return;
        var items = new TreeNode<String, Runnable>("");
        open.forEach(c -> items.addContent(Description.legacy(c.title()).getString(),
            () -> add(list, "chapter:" + c.id())));
        EditorMenus.open(getModularUI(), e, items);
    }

    private static Label head(String key) {
        var label = new Label();
        label.setText(Component.translatable(key));
        label.addClass("eq_dep_head");
        return label;
    }

    private TextField count() {
        // A count of 1 shows as an empty field with a grey "1" placeholder; the pattern allows at
        // most four digits, so `parseInt` below stays in range.
        var field = JsonForm.text(count == 1 ? "" : String.valueOf(count), "\\d{0,4}");
        field.setTextResponder(s -> {
            // Both an empty field and 0 fall back to 1.
            count = s.isEmpty() ? 1 : Math.max(1, Integer.parseInt(s));
            syncMin();
            changed.run();
        });
        field.textFieldStyle(s -> s.placeholder(Component.literal("1").withStyle(ChatFormatting.GRAY)));
        field.addClass("eq_dep_count");
        return field;
    }

    private UIElement row(String list, JsonArray ids, int index) {
        var id = ids.get(index).getAsString();
        var quest = ClientQuests.book().quest(id);
        var row = new UIElement().addClass("eq_dep_row");
        var icon = new UIElement().addClass("eq_ref_icon");
        var title = new Label();
        title.addClass("eq_entry_text");
        row.addChildren(icon, title);
        // Chapter refs read by chapter title, quest refs by quest title; missing ones show the id in red.
        var chapterId = Dependencies.chapter(id);
        var chapter = chapterId == null ? null : ClientQuests.book().chapters().get(chapterId);
        if (chapter != null) {
            icon.style(s -> s.overlayTexture(QuestNode.texture(ClientQuests.book(), chapter)));
            Description.fit(title, Description.legacy(chapter.title()), title);
            var kind = new Label();
            kind.setText(Component.translatable("embersquesting.editor.deps.chapter"));
            kind.addClass("eq_dep_chapter");
            row.addChild(kind);
        } else if (chapterId != null) {
            title.setText(Component.literal(id).withStyle(ChatFormatting.RED));
            title.style(s -> s.tooltips(Component.translatable("embersquesting.editor.missing_chapter")));
        } else if (quest == null) {
            title.setText(Component.literal(id).withStyle(ChatFormatting.RED));
            title.style(s -> s.tooltips(Component.translatable("embersquesting.editor.missing_quest")));
        } else {
            icon.style(s -> s.overlayTexture(Refs.texture(RefField.Kind.QUEST, id)));
            Description.fit(title, Description.title(quest), title);
            // A dep from another chapter names its chapter.
            if (!quest.chapter().equals(owner.chapter())) {
                var where = new Label();
                var home = ClientQuests.book().chapters().get(quest.chapter());
                where.setText(home == null ? Component.literal(quest.chapter())
                    : Description.legacy(home.title()));
                where.addClass("eq_dep_chapter");
                row.addChild(where);
            }
        }
        // Removal uses the index captured when this row was built; the rebuild in `remove` keeps
        // it valid.
        row.addChild(JsonForm.icon("eq_ic_remove", "embersquesting.editor.remove", () -> remove(list, ids, index)));
        return row;
    }

    private void remove(String list, JsonArray ids, int index) {
        // The refresh that follows rebuilds rows with fresh indices.
        ids.remove(index);
        if (ids.isEmpty()) deps.remove(list); // an emptied list drops its key
        syncMin();
        refresh();
        changed.run();
    }

    /** Keeps the min block's count no larger than its number of refs. */
    private void syncMin() {
        // Only a min block that already exists and has refs is touched. A wanted count of 5 with 2
        // refs stores 2, and `count` itself stays 5, so later additions raise the stored value
        // again.
        if (deps.get("min") instanceof JsonObject min && min.get("of") instanceof JsonArray of && !of.isEmpty()) {
            min.addProperty("count", Math.min(count, of.size()));
        }
    }

    /** The array behind {@code list}; a missing one is only stored in the JSON when {@code create} is set. */
    private JsonArray array(String list, boolean create) {
        JsonObject holder = deps;
        String key = list;
        if (list.equals("min")) {
            // Reading the min list before a min block exists returns a throwaway array and leaves
            // the JSON untouched.
            if (!create && !(this.deps.get("min") instanceof JsonObject)) return new JsonArray();
            holder = QuestEditor.child(this.deps, "min");
            key = "of";
        }
        // An existing array is returned live, so callers that add or remove entries edit the JSON
        // directly.
        if (holder.get(key) instanceof JsonArray a) return a;
        var a = new JsonArray();
        // Without `create`, the fresh array is detached and anything added to it never reaches the
        // JSON.
        if (create) holder.add(key, a);
        return a;
    }
}

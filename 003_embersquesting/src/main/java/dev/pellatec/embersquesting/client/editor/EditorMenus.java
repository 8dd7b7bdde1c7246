package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Menu;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.event.UIEvent;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;
import com.lowdragmc.lowdraglib2.gui.util.TreeNode;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.RecipeLookup;
import dev.pellatec.embersquesting.client.ui.ChapterList;
import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.pellatec.embersquesting.client.ui.Toasts;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.edit.Requirements;
import dev.pellatec.embersquesting.edit.Templates;
import dev.pellatec.embersquesting.net.C2SGiveItemPayload;
import dev.pellatec.embersquesting.net.C2SProgressPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.ChapterVisibility;
import dev.pellatec.embersquesting.quest.Decoration;
import dev.pellatec.embersquesting.quest.Dependencies;
import dev.pellatec.embersquesting.quest.Lines;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Repeat;
import dev.pellatec.embersquesting.quest.Reveal;
import dev.pellatec.embersquesting.quest.Visibility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;

import net.minecraft.client.resources.language.I18n;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * The editor's right-click menus. Every menu here is built whole at open time,
 * with toggle checkmarks taken from the current targets.
 */
public final class EditorMenus {

    /** Row value that renders as a separator (see {@code item}). */
    private static final String DIVIDER = "\0divider";

    private EditorMenus() {}

    /**
     * The quest node menu. {@code group} is the set of quests the group-wide
     * actions apply to; {@code selected}, when it is another quest, is offered
     * as a prerequisite of {@code quest}.
     */
    public static void node(UIElement anchor, UIEvent e, Quest quest, @Nullable String selected, Collection<String> group) {
        ModularUI ui = anchor.getModularUI();
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.edit", () -> QuestScreen.edit(quest.id()));
        if (group.size() > 1) {
            items.addContent(Component.translatable("embersquesting.editor.mass_edit", group.size()).getString(),
                    () -> show(new MassEditor(group)));
        }

        // One-click toggles on this quest, current state as checkmark.
        TreeNode<String, Runnable> quick = items.createChild(Component.translatable("embersquesting.editor.quick_edit").getString());
        check(quick, Component.translatable("embersquesting.editor.field.optional"), quest.optional(),
            () -> put(quest, q -> with(q, q.visibility(), !q.optional(), q.repeat())));
        check(quick, Component.translatable("embersquesting.editor.field.repeat"), quest.repeat().isPresent(),
            () -> put(quest, q -> with(q, q.visibility(), q.optional(),
                q.repeat().isPresent() ? java.util.Optional.empty() : java.util.Optional.of(new Repeat(0)))));

        // Visibility modes and reveal flags as checkmark toggles over the whole group.
        TreeNode<String, Runnable> shown = items.createChild(Component.translatable("embersquesting.editor.field.visibility").getString());
        QuestBook book = ClientQuests.book();
        for (Visibility v : Visibility.values()) {
            option(shown, "embersquesting.editor.visibility." + v.getSerializedName(),
                VisibilityEdits.allQuests(book, group, q -> q.visibility() == v),
                () -> send(VisibilityEdits.quests(ClientQuests.book(), group, q -> q.withVisibility(v))));
        }
        // This is a separator row. Its action does nothing, and the row builder makes it swallow
        // mouse-down, so it neither runs anything nor closes the menu.
        shown.addContent(DIVIDER, () -> {});
        reveal(shown, "invisible_until_complete", group, Reveal::untilComplete,
            (r, b) -> new Reveal(r.hideText(), r.untilTasks(), r.hideLock(), b, r.untilDepsVisible(), r.untilQuests(), r.lines()));
        reveal(shown, "invisible_until_deps_visible", group, Reveal::untilDepsVisible,
            (r, b) -> new Reveal(r.hideText(), r.untilTasks(), r.hideLock(), r.untilComplete(), b, r.untilQuests(), r.lines()));
        reveal(shown, "hide_text_until_complete", group, Reveal::hideText,
            (r, b) -> new Reveal(b, r.untilTasks(), r.hideLock(), r.untilComplete(), r.untilDepsVisible(), r.untilQuests(), r.lines()));
        reveal(shown, "hide_lock_icon", group, Reveal::hideLock,
            (r, b) -> new Reveal(r.hideText(), r.untilTasks(), b, r.untilComplete(), r.untilDepsVisible(), r.untilQuests(), r.lines()));
        // One toggle per edge line mode, incoming and outgoing.
        TreeNode<String, Runnable> lines = items.createChild(Component.translatable("embersquesting.editor.field.lines").getString());
        lines(lines, group, true);
        lines(lines, group, false);

        // Offer the selected quest as a prerequisite of this one.
        Quest primary = selected == null ? null : ClientQuests.book().quest(selected);
        // The selected quest is skipped when it is this quest or already a flat prerequisite.
        // Cycle checks happen only on click, in addRequirement.
        if (primary != null && !primary.id().equals(quest.id())
            && !quest.deps().all().contains(primary.id())) {
            items.addContent(Component.translatable("embersquesting.editor.require_named", Description.title(primary)).getString(),
                () -> addRequirement(quest.id(), primary.id()));
        }

        // A lock covering more than one quest says how many it covers.
        int lockable = VisibilityEdits.quests(book, group, q -> q.withLocked(true)).size();
        if (quest.locked()) {
            add(items, "embersquesting.editor.unlock",
                () -> send(VisibilityEdits.quests(ClientQuests.book(), List.of(quest.id()), q -> q.withLocked(false))));
        } else if (lockable > 1) {
            items.addContent(Component.translatable("embersquesting.editor.lock_selected", lockable).getString(),
                () -> send(VisibilityEdits.quests(ClientQuests.book(), group, q -> q.withLocked(true))));
        } else {
            add(items, "embersquesting.editor.lock",
                () -> send(VisibilityEdits.quests(ClientQuests.book(), List.of(quest.id()), q -> q.withLocked(true))));
        }
        // Complete or reset progress for every target.
        add(items, "embersquesting.editor.complete_quest", () -> progress(group, true));
        add(items, "embersquesting.editor.reset_quest", () -> progress(group, false));
        // Copy, duplicate, and move to another chapter of the same book.
        add(items, "embersquesting.editor.copy", () -> EditorClipboard.toClipboard(group, List.of()));
        add(items, "embersquesting.editor.duplicate",
            () -> ClientEditor.send(EditorClipboard.duplicate(ClientQuests.book(), group)));
        Chapter home = ClientQuests.book().chapters().get(quest.chapter());
        // With no home chapter the filter drops everything, so no move submenu appears. Only other
        // chapters of the same book are listed, sorted by order.
        List<Chapter> targets = ClientQuests.book().chapters().values().stream()
            .filter(c -> home != null && c.book().equals(home.book()) && !c.id().equals(home.id()))
            .sorted(java.util.Comparator.comparingInt(Chapter::order)).toList();
        if (!targets.isEmpty()) {
            TreeNode<String, Runnable> move = items.createChild(
                Component.translatable("embersquesting.editor.move_to_chapter").getString());
            for (Chapter target : targets) {
                move.addContent(Description.legacy(target.title()).getString(),
                    () -> ClientEditor.send(EditorClipboard.move(ClientQuests.book(), quest.id(), target.id())));
            }
        }
        add(items, "embersquesting.editor.save_template", () -> TemplateDialogs.saveQuest(ui, quest));
        add(items, "embersquesting.editor.delete", () -> delete(ui, group));
        open(ui, e, items);
    }

    /**
     * The canvas menu, opened at the click point: create a quest or a
     * decoration there, open book settings or reward tables, paste, place a
     * template, or change snapping. {@code x/y} place a new quest,
     * {@code dx/dy} a decoration.
     */
    public static void canvas(UIElement anchor, UIEvent e, String chapter, double x, double y, float dx, float dy) {
        ModularUI ui = anchor.getModularUI();
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.new_quest_here", () -> QuestScreen.create(chapter, x, y));
        TreeNode<String, Runnable> decoration = items.createChild(
            Component.translatable("embersquesting.editor.add_decoration").getString());
        for (String type : ContentEditor.TYPES) {
            decoration.addContent(ContentEditor.name(type).getString(), () -> Decorations.add(chapter, type, dx, dy));
        }
        add(items, "embersquesting.editor.book_settings",
            () -> show(new BookEditor(ClientQuests.book().book(QuestScreen.book()))));
        add(items, "embersquesting.editor.reward_tables", () -> show(new TableList()));
        // Paste the clipboard at the click; no clipboard, no row.
        List<EditOp> paste = EditorClipboard.fromClipboard(chapter, x, y);
        if (!paste.isEmpty()) {
            add(items, "embersquesting.editor.paste", () -> ClientEditor.send(paste));
        }
        // Templates land on whatever chapter the canvas shows, at the click.
        if (!ClientTemplates.quests().isEmpty()) {
            TreeNode<String, Runnable> from = items.createChild(
                Component.translatable("embersquesting.editor.from_template").getString());
            for (Quest template : ClientTemplates.quests()) {
                from.addContent(templateLabel(Templates.name(template), template.title()),
                    () -> ClientEditor.send(ClientTemplates.useQuest(ClientQuests.book(), template, chapter, x, y)));
            }
        }
        // If the current snap is not in SNAPS, indexOf gives -1 and SNAPS.get(-1) throws. The
        // label lookup relies on the stored snap being one of the listed steps, and on both lists
        // being index-aligned.
        int snap = ClientSettings.SNAPS.indexOf(ClientSettings.snap());
        TreeNode<String, Runnable> snaps = items.createChild(Component.translatable(
            "embersquesting.editor.snap", Component.translatable("embersquesting.editor.snap." + SNAPS.get(snap))).getString());
        for (int i = 0; i < SNAPS.size(); i++) {
            // The step is copied into a local so each row's action captures its own value rather
            // than the loop index.
            double step = ClientSettings.SNAPS.get(i);
            check(snaps, Component.translatable("embersquesting.editor.snap." + SNAPS.get(i)), i == snap,
                () -> ClientSettings.snap(step));
        }
        open(ui, e, items);
    }

    /**
     * The decoration menu; locking covers the whole decoration selection when
     * this decoration is part of it.
     */
    public static void decoration(UIElement anchor, UIEvent e, String chapter, Decoration decoration) {
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.edit", () -> Decorations.edit(chapter, decoration));
        QuestScreen screen = QuestScreen.current();
        Set<Decoration> selected = screen == null ? Set.of() : screen.selection().decorations();
        if (decoration.locked()) {
            add(items, "embersquesting.editor.unlock", () -> Decorations.lock(chapter, List.of(decoration), false));
        } else if (selected.size() > 1 && selected.contains(decoration)) {
            // The selection is copied now, so the lock applies to the decorations selected when
            // the menu opened, even if the selection changes later.
            List<Decoration> targets = List.copyOf(selected);
            items.addContent(Component.translatable("embersquesting.editor.lock_selected", targets.size()).getString(),
                () -> Decorations.lock(chapter, targets, true));
        } else {
            add(items, "embersquesting.editor.lock", () -> Decorations.lock(chapter, List.of(decoration), true));
        }
        check(items, Component.translatable("embersquesting.editor.field.front"), decoration.front(),
            () -> Decorations.front(chapter, decoration));
        add(items, "embersquesting.editor.bring_front", () -> Decorations.order(chapter, decoration, true));
        add(items, "embersquesting.editor.send_back", () -> Decorations.order(chapter, decoration, false));
        items.addContent(Component.translatable("embersquesting.editor.copy").getString(),
            () -> EditorClipboard.toClipboard(List.of(), List.of(decoration)));
        add(items, "embersquesting.editor.delete", () -> Decorations.delete(chapter, decoration));
        open(anchor.getModularUI(), e, items);
    }

    /** The chapter menu shown when a chapter button is right-clicked. */
    public static void chapter(UIElement anchor, UIEvent e, Chapter chapter, List<String> folder, Runnable onFolder) {
        ModularUI ui = anchor.getModularUI();
        TreeNode<String, Runnable> items = new TreeNode<>("");
        if (!folder.isEmpty()) {
            items.addContent(Component.translatable("embersquesting.editor.new_folder", folder.size()).getString(),
                () -> folder(ui, chapter.book(), folder, onFolder));
        }
        add(items, "embersquesting.editor.edit_chapter", () -> show(new ChapterEditor(chapter)));
        add(items, "embersquesting.editor.book_settings", () -> show(new BookEditor(ClientQuests.book().book(chapter.book()))));
        add(items, "embersquesting.editor.reward_tables", () -> show(new TableList()));
        // Visibility applies to the chosen chapters, or just this one.
        List<String> picked = folder.isEmpty() ? List.of(chapter.id()) : folder;
        TreeNode<String, Runnable> shown = items.createChild(
            Component.translatable("embersquesting.editor.field.chapter_visibility").getString());
        for (ChapterVisibility v : ChapterVisibility.values()) {
            option(shown, "embersquesting.editor.chapter_visibility." + v.getSerializedName(),
                VisibilityEdits.allChapters(ClientQuests.book(), picked, c -> c.visibility() == v),
                () -> send(VisibilityEdits.chapters(ClientQuests.book(), picked, c -> c.withVisibility(v))));
        }
        add(items, "embersquesting.editor.save_chapter_template", () -> TemplateDialogs.saveChapter(ui, chapter));
        // Reorder within the chapter's folder.
        if (neighbor(chapter, -1) != null) {
            add(items, "embersquesting.editor.move_chapter_up", () -> move(chapter, -1));
        }
        if (neighbor(chapter, 1) != null) {
            add(items, "embersquesting.editor.move_chapter_down", () -> move(chapter, 1));
        }
        // Complete or reset progress for the whole chapter.
        add(items, "embersquesting.editor.complete_chapter",
            () -> NetworkHelper.getInstance().sendToServer(new C2SProgressPayload(true, chapter.id(), true)));
        add(items, "embersquesting.editor.reset_chapter",
            () -> NetworkHelper.getInstance().sendToServer(new C2SProgressPayload(true, chapter.id(), false)));
        add(items, "embersquesting.editor.delete_chapter", () -> Confirm.dialog(
            Component.translatable("embersquesting.editor.delete_chapter"),
            Component.translatable("embersquesting.editor.delete_chapter_confirm", Description.legacy(chapter.title())),
            "embersquesting.editor.delete", () -> {
                // Requirements on the chapter are detached before the delete in the same batch, so
                // no quest is left pointing into the deleted chapter.
                List<EditOp> ops = new ArrayList<>(Requirements.detach(ClientQuests.book(), List.of(), List.of(chapter.id())));
                ops.add(new EditOp.DeleteChapter(chapter.id()));
                send(ops);
            }).show(ui));
        open(ui, e, items);
    }

    /**
     * The folder-header menu: edit the folder, add a chapter inside it, move
     * it, or remove the folder.
     */
    public static void group(UIElement anchor, UIEvent e, String bookId, String groupId) {
        ModularUI ui = anchor.getModularUI();
        QuestBook book = ClientQuests.book();
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.edit_folder", () -> show(new GroupEditor(bookId, groupId)));
        add(items, "embersquesting.editor.new_chapter_in_folder", () -> show(ChapterEditor.in(groupId)));
        // The same move computation serves as the test: an empty op list means the folder cannot
        // move that way, so no row appears. The click recomputes from the current book.
        if (!ChapterList.moveGroup(book, bookId, groupId, -1).isEmpty()) {
            add(items, "embersquesting.editor.move_folder_up", () -> ClientEditor.send(ChapterList.moveGroup(ClientQuests.book(), bookId, groupId, -1)));
        }
        if (!ChapterList.moveGroup(book, bookId, groupId, 1).isEmpty()) {
            add(items, "embersquesting.editor.move_folder_down", () -> ClientEditor.send(ChapterList.moveGroup(ClientQuests.book(), bookId, groupId, 1)));
        }
        Book.Group group = book.book(bookId).groups().get(groupId);
        Component name = group == null || group.title().isEmpty() ? Component.literal(groupId) : Description.legacy(group.title());
        add(items, "embersquesting.editor.remove_folder", () -> Confirm.dialog(
            Component.translatable("embersquesting.editor.remove_folder"),
            Component.translatable("embersquesting.editor.remove_folder_confirm", name),
            "embersquesting.editor.remove_folder", () -> ClientEditor.send(ChapterList.ungroup(ClientQuests.book(), bookId, groupId))).show(ui));
        open(ui, e, items);
    }

    /**
     * New folder from a one-line name: one group added to the book and every
     * listed chapter moved into it, sent as one batch; {@code onFolder} runs
     * once the batch is sent.
     */
    private static void folder(ModularUI ui, String bookId, List<String> chapters, Runnable onFolder) {
        TextField field = new TextField();
        field.layout(l -> l.widthPercent(100));
        Dialog dialog = Confirm.dialog(Component.translatable("embersquesting.editor.new_folder_title"),
            Component.translatable("embersquesting.editor.folder_name"), "embersquesting.editor.save", () -> {
                QuestBook book = ClientQuests.book();
                Book b = book.book(bookId);
                String title = field.getText().trim();
                // A new id must not match an existing group key or the folder name of any chapter
                // in this book, so it cannot merge into an orphaned folder name.
                String id = ClientEditor.uniqueId(title, "folder", g -> b.groups().containsKey(g)
                    || book.chapters().values().stream().anyMatch(c -> c.book().equals(bookId) && c.group().equals(g)));
                Map<String, Book.Group> groups = new LinkedHashMap<>(b.groups());
                groups.put(id, new Book.Group(title, "", Optional.empty()));
                List<EditOp> ops = new ArrayList<>();
                ops.add(new EditOp.PutBook(new Book(b.id(), b.title(), b.icon(), b.style(), b.order(), b.key(),
                    b.tab(), b.opens(), b.item(), b.inventory(), groups, b.defaults(), b.emergency(), b.macros(), b.celebration(), b.worldToggle())));
                for (String chapterId : chapters) {
                    Chapter c = book.chapters().get(chapterId);
                    if (c != null) {
                        ops.add(new EditOp.PutChapter(new Chapter(c.id(), c.title(), c.icon(), c.order(), c.scope(),
                            c.decorations(), c.style(), c.book(), id, c.defaults(), c.world(), c.blocks(), c.marker(), c.visibility(), c.celebration(), c.worldToggle(), c.centerOn())));
                    }
                }
                // onFolder runs only when the batch was accepted; a refused send leaves the
                // chapter selection as it was and shows the busy toast.
                if (ClientEditor.send(ops)) {
                    onFolder.run();
                } else {
                    // Refused send: say why the folder didn't appear instead
                    // of failing silently.
                    Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
                }
            });
        dialog.addContent(field);
        dialog.show(ui);
    }

    /** The book menu: book settings, reward tables, or a new book. */
    public static void book(UIElement anchor, UIEvent e, String book) {
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.book_settings", () -> show(new BookEditor(ClientQuests.book().book(book))));
        add(items, "embersquesting.editor.reward_tables", () -> show(new TableList()));
        add(items, "embersquesting.editor.new_book", () -> show(BookEditor.create()));
        open(anchor.getModularUI(), e, items);
    }

    /**
     * The editor's "+ new chapter" button: straight to the form when there
     * are no chapter templates, otherwise a menu with an empty chapter first,
     * then one row per template ({@link #templateLabel}).
     */
    public static void newChapter(UIElement anchor, UIEvent e) {
        ModularUI ui = anchor.getModularUI();
        if (ClientTemplates.chapters().chapters().isEmpty()) {
            show(new ChapterEditor(null));
            return;
        }
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.empty_chapter", () -> show(new ChapterEditor(null)));
        for (Chapter template : ClientTemplates.chapters().chapters().values()) {
            items.addContent(templateLabel(Templates.name(template), template.title()),
                () -> show(new ChapterEditor(template, true)));
        }
        open(ui, e, items);
    }

    /** Open the world-chapter form with the given {@code style}. */
    public static void newWorld(String style) {
        show(ChapterEditor.world(style));
    }

    /** A template row's label: the template name, title in parens. */
    private static String templateLabel(String name, String title) {
        return name + " (" + Description.legacy(title).getString() + ")";
    }

    /**
     * Delete quests, detaching them from other quests' requirements; more
     * than one asks for confirmation first.
     */
    public static void delete(ModularUI ui, Collection<String> ids) {
        delete(ui, ids, List.of());
    }

    /** Like {@link #delete(ModularUI, Collection)}, with {@code more} ops sent in the same batch. */
    public static void delete(ModularUI ui, Collection<String> ids, List<EditOp> more) {
        // With no ids, the confirmation is skipped and only the extra ops go out, after an empty
        // detach and no deletes.
        if (ids.isEmpty() && more.isEmpty()) {
            return;
        }
        Runnable send = () -> {
            // Detaching comes first so the batch never holds a quest whose requirements point at a
            // quest deleted in the same batch.
            List<EditOp> ops = new ArrayList<>(Requirements.detach(ClientQuests.book(), ids, List.of()));
            ops.addAll(ids.stream().map(EditOp.DeleteQuest::new).toList());
            ops.addAll(more);
            if (!ClientEditor.send(ops)) {
                // Refused send: nothing went out, so say so instead of
                // failing silently.
                Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
            }
        };
        // Single delete stays a one-click verb; only a real selection earns
        // the confirmation dialog.
        if (ids.size() < 2) {
            send.run();
            return;
        }
        Confirm.dialog(Component.translatable("embersquesting.editor.delete_selected"),
            Component.translatable("embersquesting.editor.delete_selected_confirm", ids.size()),
            "embersquesting.editor.delete", send).show(ui);
    }

    /** Add {@code dep} to {@code questId}'s prerequisites, refusing cycles. */
    public static void addRequirement(String questId, String dep) {
        Quest quest = ClientQuests.book().quest(questId);
        // A missing quest or an existing flat prerequisite makes this a no-op, so no duplicate
        // entry is added.
        if (quest == null || quest.deps().all().contains(dep)) {
            return;
        }
        if (Requirements.cycles(ClientQuests.book(), quest.id(), dep)) {
            Toasts.push(Component.translatable("embersquesting.editor.dep_cycle"), Component.empty(), ItemStack.EMPTY);
            return;
        }
        // Applied to the latest stored quest, not the captured one.
        put(quest, q -> q.withDeps(require(q.deps(), dep)));
    }

    /** Apply a change to the latest stored quest, never the captured one. */
    private static void put(Quest quest, java.util.function.Function<Quest, Quest> change) {
        // The quest is looked up again by id when the action runs, so edits made since the menu
        // opened are kept. Only the three changed fields come from the change function.
        Quest q = ClientQuests.book().quest(quest.id());
        // A no-longer-stored quest applies nothing, and a refused send shows
        // a toast.
        if (q != null && !ClientEditor.send(List.of(new EditOp.PutQuest(change.apply(q))))) {
            Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
        }
    }

    /** Send a non-empty batch, with a toast when it is refused. */
    private static void send(List<EditOp> ops) {
        // An empty batch sends nothing and shows no toast; for example, a toggle where no target
        // changes.
        if (!ops.isEmpty() && !ClientEditor.send(ops)) {
            Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
        }
    }

    /** One checkmark-toggle row whose translation key, after a newline, becomes its tooltip. */
    private static void option(TreeNode<String, Runnable> items, String key, boolean on, Runnable action) {
        // The raw key follows a newline. The row builder splits at the first newline and turns the
        // rest into a tooltip, so the visible label must not contain a newline itself.
        items.addContent((on ? "☑ " : "☐ ") + Component.translatable(key).getString() + "\n" + key, action);
    }

    /**
     * One reveal-flag toggle: checked when every target has the flag set;
     * clicking sets it to the opposite on all targets.
     */
    private static void reveal(TreeNode<String, Runnable> items, String field, Collection<String> ids,
        Predicate<Reveal> flag, BiFunction<Reveal, Boolean, Reveal> set) {
        // "on" is true only when every target already has the flag, so a mixed group shows
        // unchecked and a click sets the flag on all. When all are set, a click clears it on all.
        boolean on = VisibilityEdits.allQuests(ClientQuests.book(), ids, q -> flag.test(q.reveal()));
        option(items, "embersquesting.editor.field." + field, on,
            () -> send(VisibilityEdits.quests(ClientQuests.book(), ids,
                q -> q.withReveal(set.apply(q.reveal(), !on)))));
    }

    /**
     * One row per {@link Lines.Mode} for one side of the edge lines, checked
     * when every target uses it. Picking a mode replaces only that side and
     * keeps the other.
     */
    private static void lines(TreeNode<String, Runnable> items, Collection<String> ids, boolean incoming) {
        String side = incoming ? "lines_in" : "lines_out";
        for (Lines.Mode mode : Lines.Mode.values()) {
            // Checked only when every target uses this mode on this side. With mixed targets no
            // row on that side is checked.
            boolean on = VisibilityEdits.allQuests(ClientQuests.book(), ids,
                q -> (incoming ? q.reveal().lines().in() : q.reveal().lines().out()) == mode);
            String key = "embersquesting.editor." + side + "." + mode.getSerializedName();
            // The parent labels the group; the row labels the choice.
            items.addContent((on ? "☑ " : "☐ ")
                + Component.translatable("embersquesting.editor.lines." + side, Component.translatable(key)).getString()
                + "\n" + key, () -> send(VisibilityEdits.quests(ClientQuests.book(), ids,
                q -> q.withReveal(q.reveal().withLines(incoming
                    ? new Lines(mode, q.reveal().lines().out())
                    : new Lines(q.reveal().lines().in(), mode))))));
        }
    }

    /** A quest copy with visibility/optional/repeat replaced. */
    private static Quest with(Quest q, Visibility visibility, boolean optional, java.util.Optional<Repeat> repeat) {
        return new Quest(q.id(), q.chapter(), q.title(), q.description(), q.icon(), q.x(), q.y(), q.deps(), q.aliases(), q.tasks(),
            q.rewards(), visibility, optional, repeat, q.style(), q.accept(), q.abandon(), q.fail(), q.notices(), q.tooltip(),
            q.icons(), q.routes(), q.shape(), q.sequential(), q.reveal(), q.layout(), q.progression(), q.complete(), q.unknown(), q.locked(), q.start());
    }

    /**
     * Push {@code editor} as the root layer, but only when no layer is open
     * and no pick is in progress; otherwise nothing happens.
     */
    private static void show(Layer editor) {
        EditorLayers layers = QuestScreen.layers();
        // Editors never stack over an open layer or interrupt a pick; the request is dropped
        // silently.
        if (layers.empty() && !QuestEditor.picking()) {
            layers.push(editor);
        }
    }

    private static void check(TreeNode<String, Runnable> items, Component text, boolean on, Runnable action) {
        items.addContent((on ? "☑ " : "☐ ") + text.getString(), action);
    }

    /** {@code base} with {@code id} added to its flat {@code all} requirements. */
    private static Dependencies require(Dependencies base, String id) {
        List<String> all = new ArrayList<>(base.all());
        all.add(id);
        return new Dependencies(all, base.any(), base.minCount(), base.min(), base.exclusive());
    }

    /**
     * The nearest chapter in {@code step}'s direction in
     * {@code ChapterList.ordered} that shares this chapter's folder, or null
     * when there is none.
     */
    @Nullable
    private static Chapter neighbor(Chapter chapter, int step) {
        List<Chapter> all = ChapterList.ordered(ClientQuests.book(), chapter.book());
        // The last match wins if an id appears twice; -1 means the chapter is not in the ordered
        // list.
        int at = -1;
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).id().equals(chapter.id())) {
                at = i;
            }
        }
        // The loop runs only when the chapter was found (at >= 0). It skips chapters of other
        // folders and stops at either end of the list, so it returns null at a folder edge.
        for (int i = at + step; at >= 0 && i >= 0 && i < all.size(); i += step) {
            if (all.get(i).group().equals(chapter.group())) {
                return all.get(i);
            }
        }
        return null;
    }

    /**
     * Move {@code chapter} past its neighbor by rewriting the book's
     * {@code order} values as list indices, sending every changed chapter in
     * one batch.
     */
    private static void move(Chapter chapter, int step) {
        Chapter other = neighbor(chapter, step);
        if (other == null) {
            return;
        }
        List<Chapter> all = new ArrayList<>(ChapterList.ordered(ClientQuests.book(), chapter.book()));
        // The stored copy is looked up by id so the removal matches an element of this list. The
        // passed chapter is the fallback when it is no longer listed.
        Chapter self = all.stream().filter(c -> c.id().equals(chapter.id())).findFirst().orElse(chapter);
        all.remove(self);
        // After removing self, the neighbor's index has shifted down by one when it sat below
        // self. Inserting after it when moving down, or at its index when moving up, puts self
        // just past it. Example: order A,B,C, moving A down past B: remove A gives B,C, B is at 0,
        // insert at 1 gives B,A,C.
        all.add(all.indexOf(other) + (step > 0 ? 1 : 0), self);
        List<EditOp> ops = new ArrayList<>();
        // Orders are rewritten as plain list indices, so only chapters whose stored order differs
        // from their new index are sent. With B,A,C and stored orders 0,1,2, only A and B change.
        for (int i = 0; i < all.size(); i++) {
            Chapter c = all.get(i);
            if (c.order() != i) {
                ops.add(new EditOp.PutChapter(new Chapter(c.id(), c.title(), c.icon(), i, c.scope(),
                    c.decorations(), c.style(), c.book(), c.group(), c.defaults(), c.world(), c.blocks(), c.marker(), c.visibility(), c.celebration(), c.worldToggle(), c.centerOn())));
            }
        }
        ClientEditor.send(ops);
    }

    /** Complete or reset a set of quests, one progress packet per quest. */
    private static void progress(Collection<String> quests, boolean complete) {
        for (String id : quests) {
            // Each id gets its own packet; a large group sends one packet per quest.
            NetworkHelper.getInstance().sendToServer(new C2SProgressPayload(false, id, complete));
        }
    }

    /**
     * A menu row: the localized label, plus a tab-separated key hint when a
     * {@code .key} translation exists for it.
     */
    private static void add(TreeNode<String, Runnable> items, String key, Runnable action) {
        String text = Component.translatable(key).getString();
        // A tab marks the key hint, shown right-aligned by the row builder. It is added only when
        // a ".key" translation exists, so rows without one show the label alone.
        items.addContent(Language.getInstance().has(key + ".key") ? text + "\t" + I18n.get(key + ".key") : text, action);
    }

    /** Snap setting names, index-aligned with {@code ClientSettings.SNAPS}. */
    private static final List<String> SNAPS = List.of("cell", "half", "quarter", "free");

    /**
     * Build a menu row: a tab splits off a right-aligned key hint, a newline
     * splits off a tooltip translation key, and {@link #DIVIDER} becomes a
     * separator.
     */
    private static UIElement item(String text) {
        if (text.equals(DIVIDER)) {
            // 7px spacer with a 1px rule 3px down; swallows clicks so
            // separators don't close the menu.
            UIElement node = new UIElement().layout(l -> l.widthPercent(100).height(7));
            node.addChild(new UIElement().addClass("eq_list_divider").layout(l -> l.widthPercent(100).height(1).marginTop(3)));
            node.addEventListener("mouseDown", UIEvent::stopPropagation);
            return node;
        }
        int nl = text.indexOf('\n');
        if (nl >= 0) {
            // The text before the newline may itself hold a tab key hint, so it is built by the
            // same method; only the first newline splits, so a tooltip key never reaches the tab
            // or divider checks.
            UIElement row = item(text.substring(0, nl));
            JsonForm.tip(row, Component.translatable(text.substring(nl + 1)));
            return row;
        }
        int tab = text.indexOf('\t');
        UIElement row = new UIElement().addClass("eq_menu_item");
        row.addChild(UIElementProvider.text(Component::literal)
            .apply(tab < 0 ? text : text.substring(0, tab)).addClass("eq_menu_text"));
        if (tab >= 0) {
            Label key = new Label();
            key.setText(Component.literal(text.substring(tab + 1)));
            key.addClass("eq_menu_key");
            row.addChild(key);
        }
        return row;
    }

    /**
     * The item-stack menu: give one to the player, and show recipes or uses
     * when a recipe viewer is present.
     */
    public static void stack(UIElement anchor, UIEvent e, ItemStack stack) {
        TreeNode<String, Runnable> items = new TreeNode<>("");
        add(items, "embersquesting.editor.give_item",
            () -> NetworkHelper.getInstance().sendToServer(new C2SGiveItemPayload(stack.copyWithCount(1))));
        if (RecipeLookup.present()) {
            add(items, "embersquesting.editor.show_recipes", () -> RecipeLookup.recipes(stack));
            add(items, "embersquesting.editor.show_uses", () -> RecipeLookup.uses(stack));
        }
        open(anchor.getModularUI(), e, items);
    }

    /**
     * Open a context menu at {@code e}'s point, added to the root element so
     * it draws above the canvas, and closed on click.
     */
    static void open(ModularUI ui, UIEvent e, TreeNode<String, Runnable> items) {
        UIElement root = ui.ui.rootElement;
        Menu<String, Runnable> menu = new Menu<>(items, item -> item(item));
        // Every row runs its stored action on click. Submenu parents hold no action, so clicks on
        // them do not reach here.
        menu.setOnNodeClicked(node -> node.getContent().run());
        menu.setCloseOnClick(true);
        // Dividers keep the plain leaf texture on hover; leaves and nodes use
        // their hover textures.
        menu.setHoverTextureProvider(node -> com.lowdragmc.lowdraglib2.gui.texture.
            DynamicTexture.of(() -> DIVIDER.equals(node.getKey()) ? menu.getMenuStyle().leafTexture()
                : node.isLeaf() ? menu.getMenuStyle().leafHoverTexture() : menu.getMenuStyle().nodeHoverTexture()));
        menu.addClass("eq_menu");
        menu.layout(l -> {
            // Coordinates are made relative to the root element, because the menu is laid out
            // inside it rather than in screen space.
            l.left(e.x - root.getPositionX());
            l.top(e.y - root.getPositionY());
        });
        root.addChild(menu);
    }
}

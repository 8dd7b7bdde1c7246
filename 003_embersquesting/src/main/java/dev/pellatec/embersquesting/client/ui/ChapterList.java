package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.utils.KeyState;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.client.editor.WorldEditor;
import dev.pellatec.embersquesting.client.inventory.Badges;
import dev.pellatec.embersquesting.client.world.WorldDefs;
import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.progress.ProgressLookup;
import dev.pellatec.embersquesting.progress.Progression;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/** The chapter list of a quest book: ungrouped chapters and collapsible group folders. In edit
 * mode chapters drag to reorder and regroup, ctrl-click marks several at once, and right-click
 * opens the editor menus.
 * <p>
 * Visuals only: every move is planned by {@link #moveChapters} / {@link #moveGroup} and sent as
 * edit ops. Groups collapse per-book via {@link dev.pellatec.embersquesting.client.ClientSettings};
 * unread marks are read through the screen's {@link Predicate}. */
public final class ChapterList {
    private static final float EDGE = 12f;

    private final ScrollerView list;
    private final Button inbox, newChapter, editWorld = new Button();
    private final Label empty = new Label();
    private final Consumer<String> onSelect;
    private final Consumer<String> onRead;
    private final ScreenParts parts;
    /** Chapters marked with ctrl-click, in marking order. */
    private final Set<String> picked = new LinkedHashSet<>();
    /** Live drop-targeting rows, in top-to-bottom visual order; rebuilt with the rows. */
    private final List<Slot> slots = new ArrayList<>();
    private final UIElement line = new UIElement().addClass("eq_hud_bar_fill").addClass("eq_chapter_drop").setAllowHitTest(false);
    @Nullable private Drop drop;
    @Nullable private String world;
    @Nullable private Chapter viewed;
    private Predicate<String> seen = id -> true;

    ChapterList(ScrollerView list, Button inbox, Button newChapter, ScreenParts parts,
                Consumer<String> onSelect, Consumer<String> onRead, Runnable onInbox) {
        this.list = Scrollers.contain(list);
        this.parts = parts;
        this.inbox = inbox;
        this.newChapter = newChapter;
        this.onSelect = onSelect;
        this.onRead = onRead;
        inbox.setOnClick(e -> onInbox.run());
        newChapter.setOnClick(e -> {
            if (world != null) EditorMenus.newWorld(world);
            else EditorMenus.newChapter(newChapter, e);
        });
        editWorld.setId("eq_edit_world");
        editWorld.setText(Component.translatable("embersquesting.ui.edit_world"));
        editWorld.setOnClick(e -> editWorld());
        editWorld.setDisplay(false);
        if (newChapter.getParent() != null)
            newChapter.getParent().addChildAt(editWorld, newChapter.getParent().getChildren().indexOf(newChapter) + 1);
        newChapter.addEventListener("mouseDown", e -> {
            if (e.button == 1 && ClientEditor.active()) EditorMenus.book(newChapter, e, QuestScreen.book());
        });
        empty.setText(Component.translatable("embersquesting.ui.no_chapters"));
        empty.addClass("eq_chapters_empty");
        // While dragging, the drop marker follows the pointer.
        list.addEventListener("dragSourceUpdate", e -> {
            if (e.dragHandler.draggingObject instanceof Grab grab)
                mark(target(grab, e.x, e.y));
        });
        // Near either edge the list scrolls during a drag.
        list.addEventListener("tick", e -> edgeScroll());
        // A real drop acts on the bookmark; one that never moved was a click.
        list.addEventListener("dragEnd", e -> {
            if (e.dragHandler.draggingObject instanceof Grab grab) {
                // Read the drop before mark(null) clears it; mark also strips the folder
                // highlight.
                var at = drop;
                mark(null);
                if (at != null) {
                    var ops = moveChapters(ClientQuests.book(), grab.chapters, at.anchor(), at.after(), at.group());
                    if (!ops.isEmpty()) ClientEditor.send(ops);
                } else if (Math.abs(e.x - e.dragStartX) < 2f && Math.abs(e.y - e.dragStartY) < 2f) {
                    picked.clear();
                    onSelect.accept(grab.chapter);
                }
            }
        });
        // Clear the marker when the list leaves the screen.
        list.addEventListener("removed", e -> mark(null));
    }

    /** Rides the whole drag: the pressed chapter and every chapter carried with it. */
    private record Grab(String chapter, List<String> chapters) {}
    /** A row of the list: a chapter, or a group folder when {@code chapter} is null, and its group. */
    private record Slot(UIElement element, @Nullable String chapter, String group) {}
    /** Where a drop lands: beside an anchor chapter, inside a folder row, or at the end of the list
     * when {@code anchor == null} and it is no folder. */
    private record Drop(UIElement row, @Nullable String anchor, boolean after, String group, boolean folder) {}

    /** During a drag the list scrolls while the pointer is within {@link #EDGE} px of its top or
     * bottom edge, inside or outside, faster the deeper it is, and the target is re-planned so the
     * marker follows the rows sliding under the pointer. */
    private void edgeScroll() {
        var ui = list.getModularUI();
        if (ui == null || !ui.getDragHandler().isDragging()
                || !(ui.getDragHandler().draggingObject instanceof Grab grab)) return;
        float x = ui.getLastMouseX(), y = ui.getLastMouseY();
        float top = list.getPositionY(), bottom = top + list.getSizeHeight();
        // Scrollable overflow in px; zero or less means everything already fits and nothing can
        // scroll.
        float range = list.getContainerHeight() - list.viewPort.getContentHeight();
        // Depth is signed: negative within EDGE of the top, positive within EDGE of the bottom,
        // zero in between. Example with top 100: y 95 gives 95 - 100 - 12 = -17.
        float depth = y < top + EDGE ? y - top - EDGE
                : y > bottom - EDGE ? y - bottom + EDGE : 0f;
        // No scrollable overflow, a pointer clear of both edge bands, more than EDGE px beyond an
        // edge, or a pointer off to the side all leave the list still.
        if (range <= 0f || depth == 0f || Math.abs(depth) > EDGE * 2f
                || x < list.getPositionX() || x > list.getPositionX() + list.getSizeWidth())
            return;
        // Re-plan before scrolling so the marker tracks rows that slide under a pointer that did
        // not move.
        mark(target(grab, x, y));
        // Step is 1 px per tick at the edge line and grows to 8 px at EDGE deep, e.g. depth -6
        // gives -(1 + 7*6/12) = -4.5 px; dividing by range turns pixels into the scroller's 0..1
        // fraction.
        float step = Math.signum(depth) * (1f + 7f * Math.min(Math.abs(depth), EDGE) / EDGE);
        list.verticalScroller.setNormalizedValue(Math.clamp(
                list.verticalScroller.getNormalizedValue() + step / range, 0f, 1f));
    }

    /** The drop under a point: the nearest row, before or after it by the half the point is in.
     * Below the last row drops at the end of the list; more than {@link #EDGE} px outside the list
     * drops nothing. A group folder takes the chapters inside. */
    @Nullable
    private Drop target(Grab grab, float x, float y) {
        float top = list.getPositionY(), bottom = top + list.getSizeHeight();
        if (slots.isEmpty() || x < list.getPositionX() || x > list.getPositionX() + list.getSizeWidth()
                || y < top - EDGE || y > bottom + EDGE)
            return null;
        // Inside the EDGE margin the point is pulled onto the list so the nearest row is still
        // found.
        y = Math.clamp(y, top, bottom);
        var last = slots.getLast().element;
        // Below the bottom of the last row the drop goes ungrouped at the end of the list, even
        // when that row is a group member.
        if (y > last.getPositionY() + last.getSizeHeight()) return new Drop(last, null, true, "", false);
        var near = slots.getFirst();
        // Ties keep the earlier row, so a point over overlapping or touching rows picks the upper
        // one.
        for (var slot : slots)
            if (gap(slot.element, y) < gap(near.element, y)) near = slot;
        var row = near.element;
        // A folder row takes the chapters into that group with no anchor, so they join the group's
        // tail.
        if (near.chapter == null) return new Drop(row, null, true, near.group, true);
        // Carried chapters are no target.
        if (grab.chapters.contains(near.chapter)) return null;
        // The lower half of the row drops after the chapter, the upper half before it.
        return new Drop(row, near.chapter, y > row.getPositionY() + row.getSizeHeight() / 2f,
                near.group, false);
    }

    /**
     * Zero while y is within the row; otherwise the px distance to its nearer edge.
     */
    private static float gap(UIElement row, float y) {
        return Math.max(0f, Math.max(row.getPositionY() - y, y - row.getPositionY() - row.getSizeHeight()));
    }

    /** Move the marker line (or folder highlight) to a new bookmark, or clear it. */
    private void mark(@Nullable Drop next) {
        // Only a folder drop wears the highlight class; a line drop is undone by removeSelf below.
        if (drop != null && drop.folder) drop.row.removeClass("eq_selected");
        line.removeSelf();
        drop = next;
        if (next == null) return;
        if (next.folder) {
            next.row.addClass("eq_selected");
            return;
        }
        // One shared line element is reused: strip both side classes before adding the current
        // one.
        line.removeClass("eq_chapter_drop_before").removeClass("eq_chapter_drop_after")
                .addClass(next.after ? "eq_chapter_drop_after" : "eq_chapter_drop_before");
        next.row.addChild(line);
    }

    /** One group (empty = ungrouped) and its chapters in display order. */
    record Section(String group, List<Chapter> chapters) {}

    /** A book's chapters as sections: each ungrouped chapter alone, each group with its chapters in
     * order. A defined group sorts by its stored order; otherwise, or when it has none, a section
     * takes the spot of its earliest chapter. */
    static List<Section> sections(QuestBook book, String bookId) {
        var sections = new ArrayList<Section>();
        var groups = new LinkedHashMap<String, List<Chapter>>();
        // Chapters are visited in stored order, so members keep that order inside their group and
        // the first member of a section is its earliest chapter.
        book.chapters().values().stream().filter(c -> c.book().equals(bookId))
                .sorted(Comparator.comparingInt(Chapter::order))
                .forEach(c -> {
                    if (c.group().isEmpty()) {
                        sections.add(new Section("", List.of(c)));
                    } else {
                        // The section joins the list when its group is first met, and the member
                        // list stays shared so later chapters land in it.
                        groups.computeIfAbsent(c.group(), g -> {
                            var list = new ArrayList<Chapter>();
                            sections.add(new Section(g, list));
                            return list;
                        }).add(c);
                    }
                });
        var defined = book.book(bookId).groups();
        // Ungrouped chapters and groups with no book definition sort by their first chapter's
        // order; a defined group uses its stored order, falling back to that too. Ties go to the
        // earlier first chapter.
        sections.sort(Comparator.comparingInt((Section s) -> s.group.isEmpty() || !defined.containsKey(s.group)
                        ? s.chapters.getFirst().order()
                        : defined.get(s.group).order().orElse(s.chapters.getFirst().order()))
                .thenComparingInt(s -> s.chapters.getFirst().order()));
        return sections;
    }

    /** The flat display order of {@link #sections}. */
    public static List<Chapter> ordered(QuestBook book, String bookId) {
        return sections(book, bookId).stream().flatMap(s -> s.chapters.stream()).toList();
    }

    /** Ops that swap a group with the next group in the direction of {@code step}, skipping
     * ungrouped chapters. Every group's rank is rewritten to its new position, and ungrouped
     * chapters whose position changed are rewritten too. Empty at a boundary. */
    public static List<EditOp> moveGroup(QuestBook book, String bookId, String groupId, int step) {
        var sections = sections(book, bookId);
        int at = -1;
        for (int i = 0; i < sections.size(); i++)
            if (sections.get(i).group.equals(groupId)) at = i;
        int to = -1;
        // Walks in steps of step from the neighbour, skipping ungrouped sections; step 0 would
        // loop forever.
        for (int i = at + step; at >= 0 && i >= 0 && i < sections.size(); i += step)
            if (!sections.get(i).group.isEmpty()) { to = i; break; }
        if (to < 0) return List.of();
        Collections.swap(sections, at, to);
        var b = book.book(bookId);
        var groups = new LinkedHashMap<>(b.groups());
        var ops = new ArrayList<EditOp>();
        // A placeholder keeps the book op first; it is replaced once every group rank is known.
        ops.add(null);
        for (int i = 0; i < sections.size(); i++) {
            var section = sections.get(i);
            if (section.group.isEmpty()) {
                var chapter = section.chapters.get(0);
                // Ungrouped chapters take their section index as order, so groups and singles
                // share one rank scale here.
                if (chapter.order() != i) ops.add(new EditOp.PutChapter(chapter.withOrder(i)));
                continue;
            }
            // A group with no definition gets one with empty title and icon so it can carry a
            // rank.
            var group = groups.getOrDefault(section.group, new Book.Group("", "", Optional.empty()));
            groups.put(section.group, new Book.Group(
                    group.title(), group.icon(), Optional.of(i), group.hidden()));
        }
        ops.set(0, new EditOp.PutBook(b.withGroups(groups)));
        return ops;
    }

    /**
     * Reorder and regroup one or more chapters of the same book in a single drop. The carried
     * chapters lift out together, keeping their display order, and land beside {@code anchor}
     * (taking its group), or at the tail of {@code group} when there is no anchor, or ungrouped at
     * the end of the list. Then every chapter is numbered from 0 in display order; chapters whose
     * order or group changed get rewritten, and groups with a stored rank take their new one.
     *
     * <p>Empty means nothing changes (the drop landed on itself, or nowhere that exists).
     */
    public static List<EditOp> moveChapters(QuestBook book, List<String> chapterIds,
                                            @Nullable String anchor, boolean after, String group) {
        var first = chapterIds.isEmpty() ? null : book.chapters().get(chapterIds.getFirst());
        // Nothing to do with no chapters, an unknown first chapter, or an anchor among those
        // carried.
        if (first == null || (anchor != null && chapterIds.contains(anchor))) return List.of();
        var bookId = first.book();
        // The carried chapters take the book's display order, not the order of chapterIds; ids
        // from another book are ignored.
        var moved = ordered(book, bookId).stream().filter(c -> chapterIds.contains(c.id())).toList();
        var sections = new ArrayList<Section>();
        for (var section : sections(book, bookId)) {
            var members = new ArrayList<>(section.chapters);
            // The carried chapters lift out before the target is looked up, so indexes below count
            // only the rest.
            members.removeIf(c -> chapterIds.contains(c.id()));
            sections.add(new Section(section.group, members));
        }
        // An anchor splices at its side: among the sections when ungrouped, inside its group
        // otherwise. Without an anchor a named group takes the chapters at its tail.
        Section home = null;
        int at = sections.size();
        for (int i = 0; i < sections.size() && home == null; i++) {
            var section = sections.get(i);
            if (anchor != null) {
                for (int j = 0; j < section.chapters.size(); j++)
                    if (section.chapters.get(j).id().equals(anchor)) {
                        home = section;
                        // An ungrouped anchor owns its own section, so the index counts sections;
                        // a grouped one counts positions inside its group.
                        at = (section.group.isEmpty() ? i : j) + (after ? 1 : 0);
                        break;
                    }
            } else if (!group.isEmpty() && section.group.equals(group)) {
                home = section;
                // No anchor and a named group: append at the tail of that group's members.
                at = section.chapters.size();
            }
        }
        // An anchor that is not in this book, or was lifted out, leaves nothing to move.
        if (anchor != null && home == null) return List.of();
        // With no home the chapters go ungrouped at the end, at = sections.size().
        var into = home == null ? "" : home.group;
        var placed = moved.stream().map(c -> c.withGroup(into)).toList();
        if (into.isEmpty())
            for (var chapter : placed) sections.add(at++, new Section("", new ArrayList<>(List.of(chapter))));
        else
            home.chapters.addAll(at, placed);
        // Same order and groups as before: nothing to write.
        if (sections.stream().flatMap(s -> s.chapters.stream()).map(c -> List.of(c.id(), c.group())).toList()
                .equals(ordered(book, bookId).stream().map(c -> List.of(c.id(), c.group())).toList()))
            return List.of();
        // One running rank across all sections, in the new display order.
        var b = book.book(bookId);
        var groups = new LinkedHashMap<>(b.groups());
        var ops = new ArrayList<EditOp>();
        int order = 0;
        for (var section : sections) {
            // Sections emptied by the lift take no rank.
            if (section.chapters.isEmpty()) continue;
            var defined = groups.get(section.group);
            // A group takes the running rank of its first chapter, and only when it already has a
            // stored rank; unranked groups stay unranked.
            if (defined != null && defined.order().isPresent() && defined.order().get() != order)
                groups.put(section.group, new Book.Group(
                        defined.title(), defined.icon(), Optional.of(order), defined.hidden()));
            for (var c : section.chapters) {
                var old = book.chapters().get(c.id());
                // Rewrite only chapters whose order or group really changed, keeping the op list
                // short.
                if (old.order() != order || !old.group().equals(c.group()))
                    ops.add(new EditOp.PutChapter(c.withOrder(order)));
                order++;
            }
        }
        // The book op goes first when any group rank changed.
        if (!groups.equals(b.groups())) ops.addFirst(new EditOp.PutBook(b.withGroups(groups)));
        return ops;
    }

    /** Dissolve a group: the book drops its definition and its chapters become ungrouped. */
    public static List<EditOp> ungroup(QuestBook book, String bookId, String groupId) {
        var b = book.book(bookId);
        var groups = new LinkedHashMap<>(b.groups());
        groups.remove(groupId);
        var ops = new ArrayList<EditOp>();
        // The book op is always sent, even when the group had no definition.
        ops.add(new EditOp.PutBook(b.withGroups(groups)));
        book.chapters().values().stream()
                .filter(c -> c.book().equals(bookId) && c.group().equals(groupId))
                .forEach(c -> ops.add(new EditOp.PutChapter(c.withGroup(""))));
        return ops;
    }

    /** Completed and claimed both count as done. */
    static boolean done(@Nullable QuestState state) {
        return state == QuestState.COMPLETED || state == QuestState.CLAIMED;
    }

    static List<Quest> quests(QuestBook book, String chapter) {
        return book.quests().values().stream().filter(q -> q.chapter().equals(chapter)).toList();
    }

    record Count(long done, int total) {
        static final Count NONE = new Count(0, 0);

        Count plus(Count other) {
            return new Count(done + other.done, total + other.total);
        }

        boolean finished() {
            // An empty chapter never counts as finished.
            return total > 0 && done == total;
        }

        Component text() {
            return Component.literal(done + "/" + total);
        }
    }

    /** Done/total over the chapter's quests that {@link Progression#counted} counts. */
    static Count count(QuestBook book, String chapter) {
        return count(book, ProgressLookup.of(ClientQuests.progress()), quests(book, chapter));
    }

    static Count count(QuestBook book, ProgressLookup lookup, Collection<Quest> quests) {
        var counted = Progression.counted(book, lookup, quests);
        return new Count(counted.stream().filter(q -> Progression.done(book, lookup, q.id())).count(), counted.size());
    }

    static long unclaimed(List<Quest> quests) {
        return quests.stream().filter(q -> ClientQuests.state(q.id()) == QuestState.COMPLETED).count();
    }

    /** How many of the quests {@link Badges#unread} counts as unread. */
    static long unread(Collection<Quest> quests, Predicate<String> seen) {
        return quests.stream().filter(q -> Badges.unread(ClientQuests.state(q.id()), seen.test(q.id()))).count();
    }

    /** Adds an unread dot with a count tooltip, only while {@code unread} is positive. */
    static void dot(UIElement row, long unread, String tip) {
        if (unread > 0) {
            var dot = new UnreadDot();
            dot.style(s -> s.tooltips(Component.translatable(tip, unread)));
            row.addChild(dot);
        }
    }

    /** The chapter title, kept readable. */
    static Component title(Chapter chapter) {
        return readable(Description.legacy(chapter.title()));
    }

    /** Lightens every text colour too dark to read, segment by segment, keeping the rest of each
     * style. */
    static Component readable(Component title) {
        var out = Component.empty();
        title.visit((style, text) -> {
            var color = style.getColor();
            // Uncoloured segments keep their style and inherit colour at render time.
            out.append(Component.literal(text).withStyle(color == null ? style
                    : style.withColor(lighten(color.getValue()))));
            // Returning empty keeps the visitor walking every segment.
            return Optional.empty();
        }, Style.EMPTY);
        return out;
    }

    /** Raises a colour with luma below 0.4 towards white until it reaches 0.4. */
    static int lighten(int rgb) {
        int r = (rgb >> 16) & 0xff, g = (rgb >> 8) & 0xff, b = rgb & 0xff;
        // Rec. 709 luma weights on 0..255 channels, scaled to 0..1.
        double luma = (0.2126 * r + 0.7152 * g + 0.0722 * b) / 255.0;
        if (luma >= 0.4) return rgb;
        // Fraction of the way to white that lifts luma to exactly 0.4. Example: black gives t 0.4,
        // so each channel becomes 102.
        double t = (0.4 - luma) / (1.0 - luma);
        return ((int) Math.round(r + (255 - r) * t) << 16)
                | ((int) Math.round(g + (255 - g) * t) << 8)
                | (int) Math.round(b + (255 - b) * t);
    }

    /** Opens the world editor for the shown chapter's theme; a saved world other than the theme's
     * own is written to the chapter. */
    private void editWorld() {
        var chapter = viewed;
        if (chapter == null) return;
        var id = WorldDefs.theme(chapter).id();
        QuestScreen.layers().push(new WorldEditor(id, saved -> {
            var now = ClientQuests.book().chapters().get(chapter.id());
            // Saving the theme's own world, or a chapter deleted meanwhile, writes nothing and
            // only reloads.
            if (now == null || saved.equals(WorldDefs.key(id))) {
                QuestScreen.reload();
                return;
            }
            // A busy editor refuses the send; tell the user instead of dropping it silently.
            if (!ClientEditor.send(List.of(new EditOp.PutChapter(now.withWorld(saved))), QuestScreen::reload))
                Toasts.push(Component.translatable("embersquesting.editor.busy"), Component.empty(), ItemStack.EMPTY);
        }));
    }

    /** Rebuild the list for {@code bookId}. {@code current} marks the chapter being shown. */
    void refresh(QuestBook book, String bookId, @Nullable String current) {
        this.seen = ClientSettings.seen();
        // Marks only live in edit mode, and only on existing chapters of this book.
        picked.removeIf(id -> !ClientEditor.active() || !book.chapters().containsKey(id)
                || !book.chapters().get(id).book().equals(bookId));
        list.clearAllScrollViewChildren();
        slots.clear();
        var sections = sections(book, bookId);
        // Sections are empty only when the book has no chapters.
        if (sections.isEmpty()) list.addScrollViewChild(empty);
        for (var section : sections) {
            if (section.group.isEmpty()) {
                row(book, section.chapters.getFirst(), current, false);
                continue;
            }
            boolean open = !ClientSettings.collapsed(bookId, section.group);
            group(book, bookId, section, open, current);
            // A folded group adds only its folder row, so its members get no slots and cannot be
            // drop targets.
            if (open) section.chapters.forEach(c -> row(book, c, current, true));
        }
        var shown = current == null ? null : book.chapters().get(current);
        viewed = shown;
        var style = shown == null ? "" : shown.style();
        // In edit mode a chapter with the world layout turns the new-chapter button into a
        // new-world one and shows the world editor button.
        world = ClientEditor.active()
                && QuestStyles.style("", style, book.book(bookId).style(), true).layout() == QuestStyles.Layout.WORLD
                ? style : null;
        // In edit mode the button always shows; outside it world is always null, so the button
        // hides.
        newChapter.setDisplay(ClientEditor.active() || world != null);
        newChapter.setText(Component.translatable(world == null
                ? "embersquesting.ui.new_chapter" : "embersquesting.ui.new_world"));
        editWorld.setDisplay(world != null && shown != null);
        inbox.setText(Component.translatable("embersquesting.ui.inbox", InboxDialog.unclaimed(book).size()));
    }

    /** A group folder row: chevron, title, progress count; press toggles, right-click edits. Member
     * chapters follow it in the flow while it is open. */
    private void group(QuestBook book, String bookId, Section section, boolean open,
                       @Nullable String current) {
        var group = book.book(bookId).groups().get(section.group);
        var total = section.chapters.stream().map(c -> count(book, c.id()))
                .reduce(Count.NONE, Count::plus);
        // The same icon-button construction as a chapter row: the folder mark rides a real icon
        // slot, so a themed sheet restyles the rows and the folders together.
        var button = new Button();
        // The group's own icon, if it defines one.
        var icon = group == null ? IGuiTexture.EMPTY : QuestNode.texture(group.icon());
        if (icon != IGuiTexture.EMPTY)
            button.addChildAt(new UIElement().addClasses("__icon__", "__button_pre-icon__")
                    .style(s -> s.backgroundTexture(icon)), 0);
        Component title = group != null && !group.title().isEmpty()
                ? readable(Description.legacy(group.title()))
                : Component.literal(Names.humanize(section.group));
        button.setText(title);
        var chevron = new Label();
        // Down-pointing chevron when open, right-pointing when folded.
        chevron.setText(open ? "\u25BC" : "\u25B6", false);
        chevron.addClass("eq_group_chevron");
        button.addChildAt(chevron, 0);
        var count = new Label();
        count.setText(total.text());
        count.addClass("eq_chapter_count");
        button.addChild(count);
        button.addClass("eq_chapter");
        button.addClass("eq_group");
        if (open) button.addClass("eq_group_open");
        if (total.finished()) button.addClass("eq_chapter_done");
        // A folded group carries its members' unread count on the folder.
        if (!open) dot(button, section.chapters.stream().mapToLong(c -> unread(quests(book, c.id()), seen)).sum(),
                "embersquesting.ui.group_new");
        Description.natural(button.text, title, button);
        ScreenParts.onClick(button, () -> {
            // Collapsing flips the state: an open group folds.
            ClientSettings.collapse(bookId, section.group, open);
            refresh(ClientQuests.book(), bookId, current);
        });
        button.addEventListener("mouseDown", e -> {
            if (e.button == 1 && ClientEditor.active()) EditorMenus.group(button, e, bookId, section.group);
        });
        // A folder slot has no chapter, which is how target tells folders from chapters.
        slots.add(new Slot(button, null, section.group));
        list.addScrollViewChild(button);
    }

    private void row(QuestBook book, Chapter chapter, @Nullable String current, boolean member) {
        var quests = quests(book, chapter.id());
        var total = count(book, ProgressLookup.of(ClientQuests.progress()), quests);
        boolean finished = total.finished();
        long waiting = unclaimed(quests);
        boolean hidden = ClientEditor.active() && ClientQuests.chapterHidden(chapter.id());
        Component title = hidden ? Component.translatable("embersquesting.ui.chapter_hidden", title(chapter)) : title(chapter);
        var row = parts.make(TemplatePart.CHAPTER);
        // The template part is used when the screen provides one; without it a plain button is
        // built.
        if (row != null) {
            // The resolved texture; the icon slot hides when there is none.
            var icon = QuestNode.texture(book, chapter);
            var slot = ScreenParts.hook(row, "eq_chapter_icon");
            slot.style(s -> s.backgroundTexture(icon));
            slot.setDisplay(icon != IGuiTexture.EMPTY);
            Description.fit(ScreenParts.label(row, "eq_chapter_title"), title, row);
            var done = ScreenParts.optional(row, "eq_chapter_count");
            if (done != null) {
                done.setText(total.text());
                unclaimed(done, waiting);
            }
            ScreenParts.hook(row, "eq_chapter_check").setDisplay(finished);
            if (finished) row.addClass("eq_chapter_done");
            add(row, chapter, current, member, unread(quests, seen), hidden);
            return;
        }
        var button = new Button();
        // The icon is a pre-icon, the progress count a suffix; the finished check is a plain
        // child element.
        var icon = QuestNode.texture(book, chapter);
        if (icon != IGuiTexture.EMPTY) button.addPreIcon(icon);
        button.setText(title);
        var count = new Label();
        count.setText(total.text());
        count.addClass("eq_chapter_count");
        unclaimed(count, waiting);
        button.addChild(count);
        if (finished) {
            button.addChild(new UIElement().addClass("eq_chapter_check"));
            button.addClass("eq_chapter_done");
        }
        Description.fit(button.text, title, button);
        add(button, chapter, current, member, unread(quests, seen), hidden);
    }

    /** Marks a count with unclaimed rewards and tells how many in its tooltip. */
    private static void unclaimed(Label count, long waiting) {
        if (waiting > 0) {
            count.addClass("eq_chapter_unclaimed");
            count.style(s -> s.tooltips(Component.translatable("embersquesting.ui.chapter_unclaimed", waiting)));
        }
    }

    private void add(UIElement button, Chapter chapter, @Nullable String current, boolean member,
                     long unread, boolean hidden) {
        button.addClass("eq_chapter");
        if (hidden) button.addClass("eq_chapter_hidden");
        if (member) {
            button.addClass("eq_group_member");
            button.addChild(new UIElement().addClass("eq_group_guide").setAllowHitTest(false));
        }
        if (chapter.id().equals(current) || picked.contains(chapter.id())) button.addClass("eq_selected");
        dot(button, unread, "embersquesting.ui.chapter_new");
        ScreenParts.onClick(button, () -> {
            // Ctrl toggles the mark, shift marks an unread chapter read, a plain press starts a
            // drag in edit mode and opens the chapter otherwise.
            if (ClientEditor.active() && KeyState.isCtrlDown()) {
                // Toggle: remove when marked, otherwise add.
                if (!picked.remove(chapter.id())) picked.add(chapter.id());
                refresh(ClientQuests.book(), chapter.book(), current);
            } else if (unread > 0 && KeyState.isShiftDown()) {
                onRead.accept(chapter.id());
            } else if (ClientEditor.active()) {
                // A marked chapter carries all marked chapters; an unmarked one goes alone.
                mark(null);
                // The copy is taken at drag start, so later marking does not change what is
                // carried.
                list.startDrag(new Grab(chapter.id(),
                        picked.contains(chapter.id()) ? List.copyOf(picked) : List.of(chapter.id())), null);
            } else {
                picked.clear();
                onSelect.accept(chapter.id());
            }
        });
        button.addEventListener("mouseDown", e -> {
            if (e.button == 1 && ClientEditor.active()) {
                // With two or more marked, the right-clicked chapter joins them and the menu acts on
                // all; otherwise it acts on this chapter alone.
                boolean added = picked.size() >= 2 && picked.add(chapter.id());
                // An empty list tells the menu to act on this chapter alone; picked::clear lets
                // the menu drop the marks.
                EditorMenus.chapter(button, e, chapter, picked.size() >= 2 ? List.copyOf(picked) : List.of(), picked::clear);
                if (added) refresh(ClientQuests.book(), chapter.book(), current);
            }
        });
        slots.add(new Slot(button, chapter.id(), chapter.group()));
        list.addScrollViewChild(button);
    }
}

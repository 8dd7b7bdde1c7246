package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.RewardTable;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

/**
 * Undo/redo stacks for {@link ClientEditor}: each entry is the forward/inverse op pair one
 * submitted batch produced.
 */
public final class EditHistory {

    /** The op pair one submitted batch produced. */
    public record Entry(List<EditOp> forward, List<EditOp> inverse) {}

    private final Deque<Entry> undo = new ArrayDeque<>();
    private final Deque<Entry> redo = new ArrayDeque<>();

    /**
     * The edits that undo {@code ops} applied to {@code book}: one inverse group per op, the groups
     * in reverse order. A put stores the prior value, or a delete when the id is new; deleting a
     * chapter also puts back the quests in it. A book that did not exist before gets no inverse.
     */
    public static List<EditOp> inverse(QuestBook book, List<EditOp> ops) {
        // Working copies are updated op by op, so a later op in the batch sees the effect of
        // earlier ones; the book itself is never changed.
        var chapters = new LinkedHashMap<String, Chapter>(book.chapters());
        var quests = new LinkedHashMap<String, Quest>(book.quests());
        var books = new LinkedHashMap<String, Book>(book.books());
        var tables = new LinkedHashMap<String, RewardTable>(book.tables());

        var groups = new ArrayList<List<EditOp>>();
        for (var op : ops) {
            var group = new ArrayList<EditOp>();
            switch (op) {
                case EditOp.PutQuest put -> {
                    // A put over an existing id inverts to the old quest; a new id inverts to a
                    // delete.
                    var old = quests.put(put.quest().id(), put.quest());
                    group.add(old == null ? new EditOp.DeleteQuest(put.quest().id()) : new EditOp.PutQuest(old));
                }
                case EditOp.DeleteQuest delete -> {
                    // Deleting an id that is not present adds nothing to the inverse.
                    var old = quests.remove(delete.id());
                    if (old != null) {
                        // a quest moved in the same batch keeps its new id as an alias when restored
                        group.add(new EditOp.PutQuest(movedBack(old, ops)));
                    }
                }
                case EditOp.PutChapter put -> {
                    var old = chapters.put(put.chapter().id(), put.chapter());
                    group.add(old == null ? new EditOp.DeleteChapter(put.chapter().id()) : new EditOp.PutChapter(old));
                }
                case EditOp.SetRoute set -> {
                    var old = quests.get(set.quest());
                    if (old != null) {
                        // The inverse restores the prior route, or an empty Optional when the
                        // quest had no route for that dep.
                        quests.put(old.id(), old.withRoute(set.dep(), set.route()));
                        group.add(new EditOp.SetRoute(set.quest(), set.dep(),
                                Optional.ofNullable(old.routes().get(set.dep()))));
                    }
                }
                case EditOp.DeleteChapter delete -> {
                    var old = chapters.remove(delete.id());
                    if (old != null) group.add(new EditOp.PutChapter(old));
                    // the chapter's quests go with it, so undo puts them back too
                    for (var quest : List.copyOf(quests.values())) {
                        if (quest.chapter().equals(delete.id())) {
                            quests.remove(quest.id());
                            group.add(new EditOp.PutQuest(quest));
                        }
                    }
                }
                case EditOp.PutBook put -> {
                    var old = books.put(put.book().id(), put.book());
                    // A new book gets no inverse, so undo leaves it in place.
                    if (old != null) group.add(new EditOp.PutBook(old));
                }
                case EditOp.PutTable put -> {
                    var old = tables.put(put.table().id(), put.table());
                    group.add(old == null ? new EditOp.DeleteTable(put.table().id()) : new EditOp.PutTable(old));
                }
                case EditOp.DeleteTable delete -> {
                    var old = tables.remove(delete.id());
                    if (old != null) group.add(new EditOp.PutTable(old));
                }
            }
            groups.add(group);
        }
        var inverse = new ArrayList<EditOp>();
        // Groups are reversed so undo replays them last op first; ops inside one group keep their
        // order.
        for (int index = groups.size() - 1; index >= 0; index--) inverse.addAll(groups.get(index));
        return List.copyOf(inverse);
    }

    /**
     * {@code quest} with the id of a same-batch quest that carries it as an alias added to its own
     * aliases.
     */
    private static Quest movedBack(Quest quest, List<EditOp> ops) {
        for (var op : ops) {
            // Finds the quest that took this id as an alias, as move produces, and adds that
            // quest's id to the restored quest's aliases unless it is already there.
            if (op instanceof EditOp.PutQuest put && !put.quest().id().equals(quest.id())
                    && put.quest().aliases().contains(quest.id())
                    && !quest.aliases().contains(put.quest().id())) {
                var aliases = Stream.concat(quest.aliases().stream(), Stream.of(put.quest().id())).toList();
                return new Quest(quest.id(), quest.chapter(), quest.title(), quest.description(), quest.icon(),
                        quest.x(), quest.y(), quest.deps(), aliases, quest.tasks(), quest.rewards(),
                        quest.visibility(), quest.optional(), quest.repeat(), quest.style(), quest.accept(),
                        quest.abandon(), quest.fail(),
                        quest.notices(), quest.tooltip(), quest.icons(), quest.routes(), quest.shape(),
                        quest.sequential(), quest.reveal(), quest.layout(), quest.progression(),
                        quest.complete(), quest.unknown(), quest.locked(), quest.start());
            }
        }
        return quest;
    }

    /** Record a submitted batch. Clears redo — a fresh edit ends the redo branch. */
    public void push(List<EditOp> forward, List<EditOp> inverse) {
        redo.clear();
        // A batch with no inverse is not recorded, but redo is still cleared.
        if (!inverse.isEmpty()) undo.push(new Entry(forward, inverse));
    }

    public void undone(Entry entry) { redo.push(entry); }

    public void redone(Entry entry) { undo.push(entry); }

    /** A replay was refused — put the entry back on the stack it came from. */
    public void refused(Entry entry, boolean fromUndo) { (fromUndo ? undo : redo).push(entry); }

    /**
     * Popping removes the entry; the caller must hand it back through undone, redone or refused,
     * or it is lost.
     */
    public Optional<Entry> popUndo() { return Optional.ofNullable(undo.poll()); }

    public Optional<Entry> popRedo() { return Optional.ofNullable(redo.poll()); }

    public boolean canUndo() { return !undo.isEmpty(); }

    public boolean canRedo() { return !redo.isEmpty(); }

    public void clear() {
        undo.clear();
        redo.clear();
    }
}

/*
 * Turns one change into batched edit ops for quests or chapters, keeping only targets the change
 * alters, and checks whether every id names an existing target passing a test. Unknown ids are
 * skipped when building ops but fail the checks.
 */
package dev.pellatec.embersquesting.client.editor;

import dev.pellatec.embersquesting.edit.EditOp;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/** Batched quest/chapter edits: one op per existing target that the change actually alters. */
final class VisibilityEdits {

	private VisibilityEdits() {}

	static List<EditOp> quests(QuestBook book, Collection<String> ids, UnaryOperator<Quest> change) {
		var ops = new ArrayList<EditOp>();
		for (var id : ids) {
			var quest = book.quest(id);
			// Ids with no quest, and quests that the change leaves equal to themselves, add no op,
			// so re-applying a change already in place yields an empty list.
			if (quest != null && !change.apply(quest).equals(quest)) ops.add(new EditOp.PutQuest(change.apply(quest)));
		}
		return ops;
	}

	static List<EditOp> chapters(QuestBook book, Collection<String> ids, UnaryOperator<Chapter> change) {
		var ops = new ArrayList<EditOp>();
		for (var id : ids) {
			var chapter = book.chapters().get(id);
			if (chapter != null && !change.apply(chapter).equals(chapter)) ops.add(new EditOp.PutChapter(change.apply(chapter)));
		}
		return ops;
	}

	static boolean allQuests(QuestBook book, Collection<String> ids, Predicate<Quest> test) {
		// An empty id collection returns true, since allMatch on an empty stream is true.
		return ids.stream().map(book::quest).allMatch(q -> q != null && test.test(q));
	}

	static boolean allChapters(QuestBook book, Collection<String> ids, Predicate<Chapter> test) {
		return ids.stream().map(book.chapters()::get).allMatch(c -> c != null && test.test(c));
	}
}

package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.function.Consumer;

import net.minecraft.network.chat.Component;

/**
 * The cross-chapter to-do: every quest the player can act on right now, grouped by what is left
 * (claim, finish, start) and then by chapter. A row jumps to its quest on the map.
 */
final class TodoDialog extends Dialog {
    /** Rebuilt as a whole on every refresh, like the inbox. */
    private final UIElement content = new UIElement().addClass("eq_inbox");
    /**
     * Receives the id of the quest whose row was clicked.
     */
    private final Consumer<String> jump;

    TodoDialog(Consumer<String> jump) {
        this.jump = jump;
        InboxDialog.frame(this, "embersquesting.ui.todo_title", content);
        this.addClass("eq_todo_dialog");

        // Filled here at once; each later refresh rebuilds everything from scratch.
        refresh();
    }

    void refresh() {
        // All old rows are dropped before the groups are added again.
        content.clearAllChildren();
        QuestBook book = ClientQuests.book();
        var groups = QuestSearch.todo(book, q -> ClientQuests.state(q.id()), ClientQuests::chapterHidden);
        // With no quest to act on, one placeholder line replaces the sections.
        if (groups.isEmpty()) {
            content.addChild(new Label()
                    .setText(Component.translatable("embersquesting.ui.todo_empty"))
                    .addClass("eq_inbox_empty"));
            return;
        }
        // Chapter headings name the book too when the shown chapters span several.
        boolean books = QuestSearch.manyBooks(book, ClientQuests::chapterHidden);
        groups.forEach((state, quests) -> {
            content.addChild(new Label().setText(heading(state)).addClass("eq_section_title"));
            // Starts as null, so the first quest always opens a chapter heading.
            String chapter = null;
            // The quests come sorted by chapter, so a heading goes in wherever the chapter changes.
            for (Quest quest : quests) {
                if (!quest.chapter().equals(chapter)) {
                    chapter = quest.chapter();
                    Label where = new Label();
                    where.addClass("eq_todo_group");
                    where.textStyle(t -> t.textWrap(TextWrap.HIDE));
                    content.addChild(where);
                    Description.fit(where, QuestSearch.where(book, book.chapters().get(chapter), books), where);
                }
                content.addChild(row(quest, state));
            }
        });
    }

    private static Component heading(QuestState state) {
        // The map's own status words, so the dialog speaks like the node tooltips.
        return Component.translatable(switch (state) {
            // A completed quest is headed as claimable.
            case COMPLETED -> "embersquesting.node.claimable";
            case IN_PROGRESS -> "embersquesting.node.in_progress";
            // Every other state shares the available heading.
            default -> "embersquesting.node.available";
        });
    }

    private UIElement row(Quest quest, QuestState state) {
        UIElement row = new UIElement().addClass("eq_inbox_row");
        UIElement icon = new UIElement().addClass("eq_inbox_icon");
        icon.style(s -> s.backgroundTexture(QuestNode.texture(quest)));
        UIElement body = new UIElement().addClass("eq_inbox_body");
        Label title = new Label();
        title.addClass("eq_inbox_title");
        title.textStyle(t -> t.textWrap(TextWrap.HIDE));
        body.addChild(title);
        Description.fit(title, Description.title(quest), title);
        // A started quest tells how far along it is.
        if (state == QuestState.IN_PROGRESS) {
            // Shows the count of tasks done and the count required, filled into the list key in
            // that order.
            body.addChild(new Label()
                    .setText(Component.translatable("embersquesting.ui.list.tasks", QuestNode.tasksDone(quest), quest.required()))
                    .addClass("eq_inbox_note"));
        }
        row.addChildren(icon, body);
        row.addEventListener("mouseDown", e -> {
            // Only the left button jumps.
            if (e.button == 0) {
                QuestToasts.click();
                // Closed first, so the jump lands on the map rather than under the dialog.
                close();
                jump.accept(quest.id());
            }
        });
        return row;
    }
}

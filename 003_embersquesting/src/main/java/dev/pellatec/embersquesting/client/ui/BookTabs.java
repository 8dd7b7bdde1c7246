/*
 * Builds the row of book tabs on the quest screen. refresh rebuilds the row from scratch for the
 * given book: it keeps each book flagged as a tab plus the one with id "main". For each kept book
 * it makes one element, either from the BOOK_TAB template part or, when no template is available,
 * a plain Button. Both kinds carry an icon, a title, an unread dot and the selected class, and
 * both report clicks through the onSelect callback with the book id. While the editor is active, a
 * right-click opens that book's editor menu.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;

import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.editor.ClientEditor;
import dev.pellatec.embersquesting.client.editor.EditorMenus;
import dev.pellatec.embersquesting.quest.Book;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.minecraft.network.chat.Component;

/** The book tabs of the quest screen — the main book plus every book that asked to be one. */
public final class BookTabs {
    /**
     * Container whose children are replaced on every refresh.
     */
    private final UIElement root;
    /**
     * Called with the clicked book's id; the owner decides what selecting means.
     */
    private final Consumer<String> onSelect;
    /**
     * Supplies template parts; make may return null, which selects the Button path.
     */
    private final ScreenParts parts;

    BookTabs(final UIElement root, final ScreenParts parts, final Consumer<String> onSelect) {
        this.root = root;
        this.parts = parts;
        this.onSelect = onSelect;
    }

    /** What a book is called: its title, or a name made from its id. */
    public static Component title(final Book book) {
        // A non-empty title wins and goes through the legacy formatting reader. Otherwise id
        // "main" gets a translated name, and any other id is humanized.
        return !book.title().isEmpty()
                ? ChapterList.readable(Description.legacy(book.title()))
                : book.id().equals("main")
                        ? Component.translatable("embersquesting.book.main")
                        : Component.literal(Names.humanize(book.id()));
    }

    void refresh(final QuestBook book, final String current) {
        // Clearing first keeps repeated refreshes from stacking duplicate tabs.
        root.clearAllChildren();

        // "main" is kept even when its tab flag is false.
        List<Book> tabs = book.books().values().stream().filter(candidate -> candidate.tab() || candidate.id().equals("main")).toList();
        // With one tab or none, the whole row is hidden.
        root.setDisplay(tabs.size() > 1); // Hidden when there is only one tab

        // Fetched once and shared by every tab's unread count.
        Predicate<String> seen = ClientSettings.seen();
        for (final Book entry : tabs) {
            // Counts the quests of this book that the seen predicate rejects; the count feeds the
            // dot.
            long unread = ChapterList.unread(book.bookQuests(entry.id()), seen);
            UIElement made = parts.make(TemplatePart.BOOK_TAB);
            if (made != null) {
                IGuiTexture icon = QuestNode.texture(entry.icon());
                UIElement iconBox = ScreenParts.hook(made, "eq_book_tab_icon");
                iconBox.style(s -> s.backgroundTexture(icon));
                // The icon box is hidden when the book's icon resolves to IGuiTexture.EMPTY, so no
                // empty slot shows.
                iconBox.setDisplay(icon != IGuiTexture.EMPTY);
                Description.natural(ScreenParts.label(made, "eq_book_tab_title"), title(entry));
                made.addClass("eq_chapter");
                made.addClass("eq_book_tab_" + entry.id());
                if (entry.id().equals(current)) {
                    made.addClass("eq_selected");
                }
                ScreenParts.onClick(made, () -> onSelect.accept(entry.id()));
                ChapterList.dot(made, unread, "embersquesting.ui.book_new");
                settings(made, entry);
                root.addChild(made);
                // Skips the Button fallback below, since the template element is already added.
                continue;
            }

            Button tab = new Button();
            IGuiTexture icon = QuestNode.texture(entry.icon());
            // The fallback button gets a pre-icon only when there is a real texture.
            if (icon != IGuiTexture.EMPTY) {
                tab.addPreIcon(icon);
            }
            Description.natural(tab.text, title(entry));
            tab.addClass("eq_chapter");
            tab.addClass("eq_book_tab");
            tab.addClass("eq_book_tab_" + entry.id());
            if (entry.id().equals(current)) {
                tab.addClass("eq_selected");
            }
            tab.setOnClick(e -> onSelect.accept(entry.id()));
            ChapterList.dot(tab, unread, "embersquesting.ui.book_new");
            settings(tab, entry);
            root.addChild(tab);
        }
    }

    /** Opens the book's editor menu on right-click, only while editing. */
    private static void settings(final UIElement tab, final Book book) {
        // Button 1 is the right mouse button. Outside editor mode the listener ignores it.
        tab.addEventListener("mouseDown", e -> {
            if (e.button == 1 && ClientEditor.active()) {
                EditorMenus.book(tab, e, book.id());
            }
        });
    }
}

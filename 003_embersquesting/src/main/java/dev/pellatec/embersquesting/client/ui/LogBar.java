/*
 * wires the quest log's search field, status selector, track button, and chapter tabs to a filter
 * kept in a static field and to callbacks from the owning screen. Search and status edits replace
 * that filter and call changed. The track button toggles a pin for the quest that target reports.
 * The owner calls refresh to sync the track button and to rebuild the tabs only when the book or
 * its chapter ids differ from the last build; refresh then marks the selected tab.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Selector;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.lowdragmc.lowdraglib2.gui.ui.utils.UIElementProvider;

import dev.pellatec.embersquesting.client.ClientPins;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.Nullable;

/**
 * the quest log's top bar: search, status filter, a track button for the
 * selected quest, and the chapter tabs.
 */
final class LogBar {
    /**
     * static, so the search and status survive a new log bar until forget resets them.
     */
    private static LogFilter filter = LogFilter.NONE;

    private final Button track;
    private final UIElement tabs;
    private final Consumer<String> onChapter;
    /**
     * supplies the selected quest id, or null when nothing is selected.
     */
    private final Supplier<@Nullable String> target;
    @Nullable
    private QuestBook shownBook;
    private List<String> shownTabs = List.of();

    LogBar(TextField search, Selector<String> status, Button track, UIElement tabs,
           Consumer<String> onChapter, Supplier<@Nullable String> target, Runnable changed) {
        this.track = track;
        this.tabs = tabs;
        this.onChapter = onChapter;
        this.target = target;

        search.setAnyString();
        QuestScreen.hint(search, Component.translatable("embersquesting.ui.log.search"));
        // the field starts from the shared filter, so a reopened log keeps its search.
        search.setText(filter.search(), false);
        search.setTextResponder(text -> {
            filter = filter.withSearch(text);
            changed.run();
        });

        status.setCandidateUIProvider(UIElementProvider.text(
                key -> Component.translatable("embersquesting.ui.log.filter." + key)));
        status.setCandidates(LogFilter.STATUSES);
        // the selector starts from the shared status the same way.
        status.setValue(filter.status(), false);
        status.setOnValueChanged(key -> {
            // withStatus turns a key outside STATUSES into ALL.
            filter = filter.withStatus(key);
            changed.run();
        });

        track.setText(Component.empty());
        // a compass glyph in place of the button's text
        track.addChild(new UIElement().addClass("eq_log_track_icon").style(s -> s.backgroundTexture(
                new ItemStackTexture(new ItemStack(Items.COMPASS)))));
        track.style(s -> s.tooltips(Component.translatable("embersquesting.ui.log.track")));
        track.setOnClick(e -> {
            var quest = tracked();
            // tracked is null when nothing selected can be pinned, so the click then does nothing
            // and changed does not run.
            if (quest != null) {
                ClientPins.toggle(quest.id());
                changed.run();
            }
        });
    }

    /** the current filter, shared by every log bar. */
    static LogFilter filter() {
        return filter;
    }

    /** resets the filter to none. */
    static void forget() {
        filter = LogFilter.NONE;
    }

    /** the selected quest, when it is known and can be pinned. */
    private @Nullable Quest tracked() {
        // yields null for no selection, an id the book does not have, a quest QuestNode.unknown
        // reports, or one ClientPins.pinnable rejects given its state and whether it is already
        // pinned.
        String id = target.get();
        Quest quest = id == null ? null : ClientQuests.book().quest(id);
        if (quest == null) return null;
        QuestState state = ClientQuests.state(quest.id());
        boolean pinned = ClientPins.contains(quest.id());
        return !QuestNode.unknown(quest, state) && ClientPins.pinnable(quest, state, pinned)
                ? quest : null;
    }

    /** syncs the track button with the selection and pin, and rebuilds the chapter
     * tabs when the book or its chapters changed. */
    void refresh(QuestBook book, String bookId, @Nullable String chapter) {
        var quest = tracked();
        // the button is usable only for a trackable quest, and shows selected while that quest is
        // pinned.
        track.setActive(quest != null);
        QuestScreen.mark(track, "eq_selected",
                quest != null && ClientPins.contains(quest.id()));

        List<Chapter> ordered = ChapterList.ordered(book, bookId);
        // a book with no ordered chapters hides the tab strip.
        tabs.setDisplay(!ordered.isEmpty());
        List<String> ids = ordered.stream().map(Chapter::id).toList();
        // a new book instance, or any change in the chapter ids or their order, rebuilds every
        // tab; the same book with ids [a, b] again keeps the existing tabs.
        if (book != shownBook || !ids.equals(shownTabs)) {
            shownBook = book;
            shownTabs = ids;
            tabs.clearAllChildren();
            for (Chapter c : ordered) {
                IGuiTexture icon = QuestNode.texture(book, c);
                var tab = new UIElement().addClass("eq_log_tab");
                tab.addChild(new UIElement().addClass("eq_log_tab_icon").style(s ->
                        s.backgroundTexture(icon == IGuiTexture.EMPTY
                                ? new ItemStackTexture(new ItemStack(Items.BOOK)) : icon)));
                tab.style(s -> s.tooltips(Description.legacy(c.title())));
                ScreenParts.onClick(tab, () -> onChapter.accept(c.id()));
                tabs.addChild(tab);
            }
        }
        // runs on every refresh; index i matches tab i because the tabs are rebuilt whenever the
        // ids differ from ordered.
        for (int i = 0; i < ordered.size(); i++) {
            QuestScreen.mark(tabs.getChildren().get(i), "eq_selected",
                    ordered.get(i).id().equals(chapter));
        }
    }
}

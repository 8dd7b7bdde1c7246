/*
 * a screen that lets the player tie the link block at one position to a quest, or to one task of a
 * quest, and sends that choice to the server. open builds the themed UI and sets the screen; the
 * constructor reads the block's current link once, builds the dialog, and calls show(null) to
 * start on the quest list. show switches between the quest list and one quest's task list by
 * setting picked, and refresh rebuilds the scroll content from picked and the search text. Picking
 * a row, or pressing unlink, goes through send, which posts a C2SLinkPayload and closes the
 * screen.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextField;
import com.mojang.blaze3d.platform.InputConstants;

import dev.pellatec.embersquesting.block.QuestBlocks;
import dev.pellatec.embersquesting.block.QuestLink;
import dev.pellatec.embersquesting.block.QuestLinkEntity;
import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.net.C2SLinkPayload;
import dev.pellatec.embersquesting.platform.NetworkHelper;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.quest.Task;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;

/**
 * narrow picker for choosing the quest or task a link block is tied to.
 */
public final class LinkPicker extends ModularUIScreen {
    /**
     * the link block's position, carried in every payload that send posts.
     */
    private final BlockPos pos;
    /**
     * the block's link as read when the screen opened, or null when the block there is not a
     * QuestLinkEntity; it is never reread, so the "current" notes show the link as it was at
     * opening.
     */
    @Nullable
    private final QuestLink current;
    /**
     * the scroll view's only child; refresh empties and refills it on every change.
     */
    private final UIElement content = new UIElement().addClass("eq_inbox");
    private final Label heading = new Label();
    private final Button back = new Button();
    private final TextField search = new TextField();
    /**
     * the quest whose tasks are listed; null means the quest list is showing.
     */
    @Nullable
    private Quest picked;

    private LinkPicker(UI ui, BlockPos pos) {
        super(new ModularUI(ui), Component.translatable("embersquesting.link.title"));
        modularUI.getTaffyTree().enableRounding();
        this.pos = pos;
        // level is dereferenced with no null check, so the picker has to be opened while a world
        // is loaded.
        var entity = Minecraft.getInstance().level
                .getBlockEntity(pos) instanceof QuestLinkEntity link ? link : null;
        current = entity == null ? null : entity.link();

        ui.rootElement.layout(l -> { l.widthPercent(100); l.heightPercent(100); });
        Dialog dialog = new Dialog();
        dialog.addClass("eq_inbox_dialog");
        dialog.width(TaffyDimension.length(260));

        back.setText(Component.translatable("embersquesting.link.back"));
        // back returns from a quest's task list to the quest list.
        back.setOnClick(e -> show(null));
        heading.addClass("eq_inbox_heading");
        heading.textStyle(t -> t.textWrap(TextWrap.HIDE));
        var x = new Button();
        x.setText(Component.translatable("embersquesting.ui.close_popup"));
        x.addClass("eq_inbox_x");
        x.setOnClick(e -> onClose());
        dialog.titleBar.addChildren(back, heading, x);

        search.setId("eq_search");
        search.setAnyString();
        search.layout(l -> l.widthPercent(100));
        QuestScreen.hint(search, Component.translatable("embersquesting.ui.search"));
        // every edit rebuilds the list; while a quest is picked the field is hidden and refresh
        // ignores its text.
        search.setTextResponder(text -> refresh());

        var scrollView = Scrollers.contain(new ScrollerView());
        scrollView.addClass("eq_inbox_scroll");
        // the list height is 60% of the scaled window height, taken once here; a 240-pixel scaled
        // window gives a 144-pixel list.
        scrollView.layout(l -> l.widthPercent(100).height(
                Minecraft.getInstance().getWindow().getGuiScaledHeight() * 0.6f));
        scrollView.addScrollViewChild(content);

        dialog.addContent(search);
        dialog.addContent(scrollView);

        dialog.buttonContainer.addClass("eq_inbox_actions");
        // unlink is only offered when the block already has a link.
        if (current != null) {
            var unlink = new Button();
            unlink.setText(Component.translatable("embersquesting.link.unlink"));
            // an unlink is sent as an empty quest id with task -1.
            unlink.setOnClick(e -> send("", -1));
            dialog.addButton(unlink);
        }
        var close = new Button();
        close.setText(Component.translatable("embersquesting.ui.close"));
        close.setOnClick(e -> onClose());
        dialog.addButton(close);
        // closing the dialog closes the whole screen, the same as the close and x buttons.
        dialog.setOnClose(this::onClose);

        dialog.show(modularUI);
        // start on the quest list; show also fills content through refresh.
        show(null);
    }

    public static void install() {
        // QuestBlocks calls this hook with the block position when a link block's picker should
        // open.
        QuestBlocks.picker = LinkPicker::open;
    }

    /** Opens the picker for the link block at {@code pos}. */
    public static void open(BlockPos pos) {
        UIElement root = new UIElement().setId("eq_root").addClass("eq_fullscreen");
        UI ui = QuestScreen.load(UI.of(root), ClientSettings.themeSheet(), List.of());
        Minecraft.getInstance().gui.setScreen(new LinkPicker(ui, pos));
    }

    @Override
    public void init() {
        super.init();
        // only the quest list has a search field to focus; on a task list it is hidden.
        if (picked == null) search.focus();
    }

    @Override
    public boolean keyPressed(KeyEvent input) {
        // escape closes the whole screen, even from a task list, rather than going back.
        if (input.key() == InputConstants.KEY_ESCAPE) {
            onClose();
            return true;
        }
        return super.keyPressed(input);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    private void show(@Nullable Quest quest) {
        picked = quest;
        // back is shown only on a task list and search only on the quest list, so exactly one of
        // them is visible.
        back.setDisplay(quest != null);
        search.setDisplay(quest == null);
        Description.fit(heading, quest == null
                ? Component.translatable("embersquesting.link.title")
                : Description.title(quest), heading);
        refresh();
    }

    private void refresh() {
        content.clearAllChildren();
        // a picked quest lists its tasks instead of the grouped quests.
        if (picked != null) {
            tasks(picked);
            return;
        }
        QuestBook book = ClientQuests.book();
        Map<Chapter, List<Quest>> groups = LinkRows.groups(book, search.getValue(),
                q -> ClientQuests.state(q.id()), ClientQuests::chapterHidden,
                q -> Description.title(q).getString());
        // with no groups, a blank search means nothing can be linked at all, while a non-blank one
        // means no quest matched the text.
        if (groups.isEmpty()) {
            String key = search.getValue().isBlank()
                    ? "embersquesting.link.empty" : "embersquesting.ui.search.none";
            content.addChild(new Label().setText(Component.translatable(key))
                    .addClass("eq_inbox_empty"));
            return;
        }
        // computed once per refresh and passed to QuestSearch.where for every chapter label below.
        boolean books = QuestSearch.manyBooks(book, ClientQuests::chapterHidden);
        groups.forEach((chapter, quests) -> {
            Label group = new Label();
            group.addClass("eq_todo_group");
            group.textStyle(t -> t.textWrap(TextWrap.HIDE));
            content.addChild(group);
            Description.fit(group, QuestSearch.where(book, chapter, books), group);
            for (Quest quest : quests) {
                // a quest row is marked current when the link names that quest, whatever task the
                // link points at.
                boolean already = current != null && current.quest().equals(quest.id());
                content.addChild(row(QuestNode.texture(quest), Description.title(quest),
                        already ? List.of(Component.translatable("embersquesting.link.current"))
                                : List.of(), () -> show(quest)));
            }
        });
    }

    private void tasks(Quest quest) {
        HolderLookup.Provider registries = Minecraft.getInstance().level.registryAccess();
        // the first row links the whole quest, sent as task -1; notes marks it current only when
        // the link's task is also -1.
        content.addChild(row(QuestNode.texture(quest),
                Component.translatable("embersquesting.link.whole"),
                notes(quest, -1, Component.translatable("embersquesting.link.whole_hint")),
                () -> send(quest.id(), -1)));
        for (int i = 0; i < quest.tasks().size(); i++) {
            Task task = quest.tasks().get(i);
            ItemStack stack = task.icon(registries);
            // an effectively final copy of the loop index, so the click lambda can capture it.
            int index = i;
            // a task whose icon stack is empty gets an empty texture in place of an item icon.
            content.addChild(row(stack.isEmpty() ? IGuiTexture.EMPTY : new ItemStackTexture(stack),
                    task.describe(registries),
                    notes(quest, i, LinkRows.input(task)
                            ? null
                            : Component.translatable("embersquesting.link.display_only")),
                    () -> send(quest.id(), index)));
        }
    }

    /**
     * builds a row's note lines: the given note first when present, then "current" when the link's
     * quest id and task index both match. With the link at task 2 of this quest, only the row
     * built with task 2 gets the mark, and a link with task -1 marks the whole-quest row.
     */
    private List<Component> notes(Quest quest, int task, @Nullable Component note) {
        List<Component> notes = new ArrayList<>();
        if (note != null) notes.add(note);
        if (current != null && current.quest().equals(quest.id()) && current.task() == task) {
            notes.add(Component.translatable("embersquesting.link.current"));
        }
        return notes;
    }

    /**
     * one clickable row: an icon on the left, and a body holding the title line and one line per
     * note, each clipped rather than wrapped.
     */
    private static UIElement row(IGuiTexture texture, Component title, List<Component> notes,
                                 Runnable action) {
        var row = new UIElement().addClass("eq_inbox_row");
        var icon = new UIElement().addClass("eq_inbox_icon");
        icon.style(s -> s.backgroundTexture(texture));
        var body = new UIElement().addClass("eq_inbox_body");
        Label name = new Label();
        name.addClass("eq_inbox_title");
        name.textStyle(t -> t.textWrap(TextWrap.HIDE));
        body.addChild(name);
        Description.fit(name, title, name);
        for (Component note : notes) {
            Label line = new Label();
            line.addClass("eq_inbox_note");
            line.textStyle(t -> t.textWrap(TextWrap.HIDE));
            body.addChild(line);
            Description.fit(line, note, line);
        }
        // a left click plays the click sound and runs the row's action
        row.addEventListener("mouseDown", e -> {
            if (e.button == 0) {
                QuestToasts.click();
                action.run();
            }
        });
        row.addChildren(icon, body);
        return row;
    }

    /**
     * the payload carries the block position, the quest id, and the task index; the screen closes
     * right after posting it, whatever the server does with it.
     */
    private void send(String quest, int task) {
        NetworkHelper.getInstance().sendToServer(new C2SLinkPayload(pos, quest, task));
        onClose();
    }
}

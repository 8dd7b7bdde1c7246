package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestToasts;
import dev.pellatec.embersquesting.progress.QuestState;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;
import dev.pellatec.embersquesting.reward.ChoiceReward;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/** One row per quest with unclaimed rewards, each with a claim button or a jump to the quest. */
final class InboxDialog extends Dialog {
    /** Most reward icons shown per row. */
    private static final int MAX_ICONS = 6;
    /**
     * All rows live in this one element, so refresh can clear and rebuild them in a single step.
     */
    private final UIElement content = new UIElement().addClass("eq_inbox");
    private final Button all = new Button();
    private final Consumer<String> onOpen;

    InboxDialog(Consumer<String> onOpen) {
        this.onOpen = onOpen;
        frame(this, "embersquesting.ui.inbox_title", content);
        all.setText(Component.translatable("embersquesting.ui.claim_all"));
        all.addClass("__confirm-button__");
        all.setOnClick(e -> ClientQuests.claimAll());
        this.addButton(all);

        refresh();
    }

    /**
     * The frame the inbox shares with the to-do list, under the inbox's classes so both look alike
     * under every theme: a title bar with an x, {@code content} in a scroller, and a close button.
     */
    static void frame(Dialog dialog, String titleKey, UIElement content) {
        dialog.addClass("eq_inbox_dialog");
        // The inbox can be dismissed by clicking outside it, as well as with either close button.
        dialog.setClickOutsideClose(true);

        dialog.width(TaffyDimension.length(240));
        Label title = new Label();
        title.setText(Component.translatable(titleKey));
        title.addClass("eq_inbox_heading");
        Button x = new Button();
        x.setText(Component.translatable("embersquesting.ui.close_popup"));
        x.addClass("eq_inbox_x");
        x.setOnClick(e -> dialog.close());
        dialog.titleBar.addChildren(title, x);

        ScrollerView scroller = Scrollers.contain(new ScrollerView());
        scroller.addClass("eq_inbox_scroll");
        // Shrinks to its rows for short lists and scrolls, capped at a share of the screen
        // height, for long ones.
        scroller.scrollerStyle(s -> s.adaptiveHeight(true));
        // The 60 percent cap uses the window height read when the dialog is built; a later resize
        // does not change it.
        scroller.layout(l -> l.widthPercent(100).maxHeight(Minecraft.getInstance()
                .getWindow()
                .getGuiScaledHeight()
                * 0.60f));
        scroller.addScrollViewChild(content);
        dialog.addContent(scroller);

        Button close = new Button();
        close.setText(Component.translatable("embersquesting.ui.close"));
        close.setOnClick(e -> dialog.close());
        dialog.buttonContainer.addClass("eq_inbox_actions");
        dialog.addButton(close);
    }

    /** Quests that are completed but not yet claimed. */
    static List<Quest> unclaimed(QuestBook book) {
        // Uses the book's quest order, and only the COMPLETED state counts; quests already claimed
        // drop out.
        return book.quests().values().stream()
                .filter(quest -> ClientQuests.state(quest.id()) == QuestState.COMPLETED)
                .toList();
    }

    /** Whether claiming this quest needs a deliberate pick among reward options. */
    static boolean hasChoice(Quest quest) {
        // A single choosing reward is enough to need a pick.
        return quest.rewards().stream().anyMatch(Rewards::choosing);
    }

    void refresh() {
        // Rebuilt from scratch each time, so rows for quests claimed since the last refresh
        // disappear.
        content.clearAllChildren();
        List<Quest> quests = unclaimed(ClientQuests.book());
        // Grayed, not hidden, when nothing here can be claimed all at once.
        all.setActive(quests.stream().anyMatch(q -> Rewards.inClaimAll(q.rewards())));
        if (quests.isEmpty()) {
            content.addChild(new Label()
                    .setText(Component.translatable("embersquesting.ui.inbox_empty"))
                    .addClass("eq_inbox_empty"));
        }
        for (Quest quest : quests) {
            content.addChild(row(quest));
        }
    }

    private UIElement row(Quest quest) {
        UIElement row = new UIElement().addClass("eq_inbox_row");
        UIElement icon = new UIElement().addClass("eq_inbox_icon");
        icon.style(s -> s.backgroundTexture(QuestNode.texture(quest)));

        UIElement body = new UIElement().addClass("eq_inbox_body");
        Label title = new Label();
        title.addClass("eq_inbox_title");
        // A long quest title is truncated rather than pushing the button off the row.
        title.textStyle(s -> s.textWrap(TextWrap.HIDE));
        body.addChild(title);
        // The title label is given as its own fit target so it shortens to the width of the row.
        Description.fit(title, Description.title(quest), title);
        Chapter owner = ClientQuests.book().chapters().get(quest.chapter());
        // A quest whose chapter is not in the book simply gets no chapter line.
        if (owner != null) {
            Label where = new Label();
            where.addClass("eq_inbox_chapter");
            where.textStyle(s -> s.textWrap(TextWrap.HIDE));
            body.addChild(where);
            Description.fit(where, Component.literal(QuestSearch.plain(owner.title())), where);
        }
        boolean choice = hasChoice(quest);
        if (choice) {
            body.addChild(new Label()
                    .setText(Component.translatable("embersquesting.ui.choose_reward"))
                    .addClass("eq_inbox_note"));
        }
        // Icons for the manually claimed rewards, with every option of a choice reward listed.
        UIElement icons = new UIElement().addClass("eq_inbox_rewards");
        // Manual rewards only. A choice reward expands into its options, rewards with no item icon
        // are skipped, and the list stops at MAX_ICONS.
        List<Reward> shown = quest.rewards().stream()
                .filter(r -> r.auto() == Reward.Auto.MANUAL)
                .flatMap(r -> r instanceof ChoiceReward options ? options.options().stream() : Stream.of(r))
                .filter(r -> !QuestPanel.rewardIcon(r).isEmpty())
                .limit(MAX_ICONS)
                .toList();
        for (Reward reward : shown) {
            icons.addChild(
                    QuestPanel.hover(new UIElement().addClass("eq_inbox_reward").style(s -> s.backgroundTexture(
                            new ItemStackTexture(QuestPanel.rewardIcon(reward)))
                            .tooltips(QuestPanel.rewardText(reward))), reward));
        }
        // A row with no icons adds no empty strip.
        if (!icons.getChildren().isEmpty()) body.addChild(icons);

        Button action = new Button();
        // A left click on the row outside its button opens the quest.
        row.addEventListener("mouseDown", e -> {
            // Only the left button counts, and clicks inside the action button are left to that
            // button's own handler.
            if ((e.button == 0) && !action.isAncestorOf(e.target)) {
                QuestToasts.click();
                open(quest);
            }
        });
        action.addClass("eq_inbox_action");
        if (choice) {
            action.setText(Component.translatable("embersquesting.ui.choose"));
            // A choice cannot be claimed from the inbox, so the button opens the quest instead.
            action.setOnClick(e -> open(quest));
        } else {
            action.setText(Component.translatable(
                    quest.rewards().isEmpty() ? "embersquesting.ui.finish" : "embersquesting.ui.claim"));
            action.addClass("__confirm-button__");
            // -1 passes no option choice, which is fine because choice quests never reach this
            // branch.
            action.setOnClick(e -> ClientQuests.claim(quest.id(), -1));
        }
        row.addChildren(icon, body, action);
        return row;
    }

    /** Closes the inbox and opens the quest. */
    private void open(Quest quest) {
        close();
        // Closed first so the quest opens over the main screen rather than over the dialog.
        onOpen.accept(quest.id());
    }
}

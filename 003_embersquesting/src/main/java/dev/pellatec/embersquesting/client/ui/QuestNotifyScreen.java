package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.style.StylesheetManager;
import com.mojang.datafixers.util.Either;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.ClientSettings;
import dev.pellatec.embersquesting.client.NotifyQueue;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.client.editor.JsonForm;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.content.Content;
import dev.pellatec.embersquesting.quest.text.Markup;
import dev.pellatec.embersquesting.reward.Reward;
import dev.pellatec.embersquesting.reward.Rewards;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

import org.lwjgl.glfw.GLFW;

/**
 * Notification cards for quest updates. As many cards as the screen height allows, up to three, are shown; entries beyond that go back
 * to the queue, and the screen closes once every card is dismissed.
 */
public final class QuestNotifyScreen extends ModularUIScreen {

    /** Longest description excerpt before it is cut with an ellipsis. */
    private static final int EXCERPT = 90;

    /**
     * Upper bound on cards shown at once, whatever the screen height.
     */
    private static final int CARDS = 3;

    /** Height a card takes, used to work out how many cards fit. */
    private static final int CARD_HEIGHT = 110;

    /** Most reward icons shown on a completion card. */
    private static final int REWARDS = 6;

    /**
     * Column holding the cards; the screen closes when its last card is removed.
     */
    private final UIElement stack = new UIElement();

    /** Quests of the shown cards, in card order. */
    private final List<Quest> quests = new ArrayList<>();

    /** Entries of the cards still shown; requeued when the screen closes. */
    private final List<NotifyQueue.Entry> left = new ArrayList<>();

    /**
     * True only when the caller asked to pause and a shown entry wants a pause too.
     */
    private final boolean pause;

    public QuestNotifyScreen(List<NotifyQueue.Entry> entries, boolean pause) {
        this(UI.of(new UIElement().setId("eq_notify").layout(layout -> layout.widthPercent(100).heightPercent(100)),
            List.of(
                StylesheetManager.INSTANCE.getStylesheetSafe(StylesheetManager.MC),
                StylesheetManager.INSTANCE.getStylesheetSafe(QuestStyles.LAYOUT),
                StylesheetManager.INSTANCE.getStylesheetSafe(ClientSettings.themeSheet())
            )), entries, pause);
    }

    private QuestNotifyScreen(UI ui, List<NotifyQueue.Entry> entries, boolean pause) {
        super(new ModularUI(ui), Component.translatable("embersquesting.screen.notify"));
        modularUI.getTaffyTree().enableRounding();
        ui.rootElement.addClass("eq_notify");
        stack.addClass("eq_notify_stack");
        // Cards that fit below a 20-pixel allowance, kept between 1 and 3; a scaled height of 250
        // gives (250 - 20) / 110 = 2 cards.
        int shown = Math.clamp((Minecraft.getInstance().getWindow().getGuiScaledHeight() - 20) / CARD_HEIGHT, 1, CARDS);
        for (var entry : entries) {
            var quest = ClientQuests.book().quests().get(entry.questId());
            // Entries whose quest the book no longer has are dropped, neither shown nor requeued.
            if (quest == null) {
                continue;
            }
            if (left.size() < shown) {
                stack.addChild(card(quest, entry));
                left.add(entry);
                quests.add(quest);
            } else {
                // Entries beyond the cards that fit go back to the queue with their kind and pause
                // flag unchanged.
                NotifyQueue.push(entry.questId(), entry.kind(), entry.pause());
            }
        }
        // Pause only if one of the shown entries asked for it.
        this.pause = pause && left.stream().anyMatch(NotifyQueue.Entry::pause);
        ui.rootElement.addChild(stack);
    }

    private UIElement card(Quest quest, NotifyQueue.Entry entry) {
        var kind = entry.kind();
        var card = new UIElement().addClass("eq_notify_card").addClass("eq_notify_" + kind.key());
        var body = new UIElement().addClass("eq_notify_body");
        var head = new UIElement().addClass("eq_notify_head");
        // Title beside the icon, with the state below it.
        var titles = new UIElement().addClass("eq_notify_titles");
        titles.addChildren(
            QuestHud.label("eq_notify_title", Description.title(quest)),
            QuestHud.label("eq_notify_state", Component.translatable("embersquesting.notify." + kind.key()))
        );
        head.addChildren(
            new UIElement().addClass("eq_notify_icon").style(style -> style.background(QuestNode.texture(quest))),
            titles
        );
        body.addChild(head);
        // A completion card shows its rewards; otherwise, or without rewards, the description's first line.
        var rewards = kind == NotifyQueue.Kind.COMPLETE ? rewards(quest) : List.<Reward>of();
        if (!rewards.isEmpty()) {
            var row = new UIElement().addClass("eq_notify_rewards");
            for (var reward : rewards) {
                row.addChild(QuestPanel.hover(
                    new UIElement().addClass("eq_notify_reward").style(style -> style
                        .background(new ItemStackTexture(new ItemStack[]{QuestPanel.rewardIcon(reward)}))
                        .tooltips(QuestPanel.rewardText(reward))),
                    reward
                ));
            }
            body.addChild(row);
        } else {
            var text = excerpt(quest.description(Description.revealed(quest)));
            if (!text.isEmpty()) {
                body.addChild(QuestHud.label("eq_notify_text", Component.literal(text)));
            }
        }
        Button open = JsonForm.button("embersquesting.notify.open", () -> open(quest, entry));
        open.addClass("eq_primary");
        Button dismiss = JsonForm.button("embersquesting.notify.dismiss", () -> dismiss(card, entry));
        var buttons = new UIElement().addClass("eq_notify_buttons");
        buttons.addChildren(dismiss, open);
        body.addChild(buttons);
        card.addChildren(new UIElement().addClass("eq_notify_strip"), body);
        return card;
    }

    /** Rewards shown on a completion card: no choice rewards, only those with an icon. */
    private static List<Reward> rewards(Quest quest) {
        return quest.rewards().stream()
            .filter(reward -> !Rewards.choosing(reward))
            .filter(reward -> !reward.icon().isEmpty())
            .limit(REWARDS)
            .toList();
    }

    /** The first non-empty text line of the description, cut at a word with an ellipsis when too long; empty when there is none. */
    static String excerpt(List<Either<String, Content>> description) {
        String lead = description.stream()
            .map(entry -> entry.left().map(text -> Markup.plain(text).strip()).orElse(""))
            .filter(line -> !line.isEmpty())
            .findFirst()
            .orElse("");
        if (lead.length() <= EXCERPT) {
            return lead;
        }
        // The space is searched at or before index 87, leaving room for the three-character
        // ellipsis so the result stays within 90 characters.
        var cut = lead.lastIndexOf(' ', EXCERPT - 3);
        // No word boundary within reach: cut hard, but never strand half a surrogate pair.
        if (cut <= 0) {
            // Backing off one char when index 86 is a high surrogate keeps its pair whole, because
            // the cut at 87 would split it.
            cut = Character.isHighSurrogate(lead.charAt(EXCERPT - 4)) ? EXCERPT - 4 : EXCERPT - 3;
        }
        return lead.substring(0, cut).stripTrailing() + "...";
    }

    /**
     * The opened entry counts as handled; the other shown cards go back to the queue before the
     * screen closes.
     */
    private void open(Quest quest, NotifyQueue.Entry entry) {
        left.remove(entry);
        NotifyQueue.requeue(left);
        // Cleared so that removed(), which runs when the screen is replaced, does not requeue the
        // same entries a second time.
        left.clear();
        Chapter chapter = ClientQuests.book().chapters().get(quest.chapter());
        ClientSettings.markSeen(quest.id());
        Minecraft.getInstance().gui.setScreen(null);
        if (chapter == null) {
            QuestScreen.open();
        } else {
            QuestScreen.open(chapter.book(), chapter.id());
        }
        // Selection comes after the quest screen opens so it applies to the newly shown book and
        // chapter.
        QuestScreen.select(quest.id());
    }

    private void dismiss(UIElement card, NotifyQueue.Entry entry) {
        // The quest is removed by the entry's index before the entry itself, so quests and left
        // keep the same order as the cards.
        quests.remove(left.indexOf(entry));
        left.remove(entry);
        // Only the last dismissal closes the screen; the remaining cards stay shown.
        if (stack.removeChild(card) && stack.getChildren().isEmpty()) {
            onClose();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        int keyCode = event.key();
        // Enter opens the top card.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) && !left.isEmpty()) {
            // quests and left are kept in step, so their first items belong to the same top card.
            open(quests.getFirst(), left.getFirst());
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            // Escape drops every card instead of requeueing them.
            left.clear();
            quests.clear();
            onClose();
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void removed() {
        // Whatever entries are still listed here when the screen goes away return to the queue, so
        // undismissed cards are shown again later.
        NotifyQueue.requeue(left);
        left.clear();
        super.removed();
    }

    @Override
    public boolean isPauseScreen() {
        return pause;
    }
}

package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.holder.ModularUIScreen;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ItemStackTexture;
import com.lowdragmc.lowdraglib2.gui.texture.SpriteTexture;
import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.pellatec.embersquesting.client.ClientQuests;
import dev.pellatec.embersquesting.client.QuestStyles;
import dev.pellatec.embersquesting.quest.Chapter;
import dev.pellatec.embersquesting.quest.Quest;
import dev.pellatec.embersquesting.quest.QuestBook;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;
import org.lwjgl.glfw.GLFW;

/**
 * Detail view for a single quest, styled by the quest's book and chapter.
 */
public final class QuestViewScreen extends ModularUIScreen {

    private final String questId;

    private final String fromBook;

    @Nullable
    private final String fromChapter;

    private final QuestPanel panel;

    private final Spinner icon = new Spinner();

    private final Runnable listener = this::refresh;

    /**
     * Opens the quest's detail view if the quest exists and can be opened; otherwise does nothing.
     *
     * <p>{@code fromBook} and {@code fromChapter} are where the back button returns to; a null
     * {@code fromChapter} falls back to the quest's own chapter.</p>
     */
    public static void open(String questId, String fromBook, @Nullable String fromChapter) {
        QuestBook book = ClientQuests.book();
        Quest quest = book.quest(questId);
        // A missing quest returns before quest.id() is read; a quest that exists but is not
        // openable for its current state also opens nothing.
        if (quest == null || !Description.openable(quest, ClientQuests.state(quest.id()))) {
            return;
        }
        Chapter home = book.chapters().get(quest.chapter());
        // The quest's own chapter decides which book styles the view; fromBook is used only when
        // that chapter is not in the book.
        var id = home == null ? fromBook : home.book();
        String chapter = home == null ? "" : home.style();
        String bookStyle = book.book(id).style();
        var style = QuestStyles.resolve(quest.style(), chapter, bookStyle);
        var layered = QuestStyles.style(quest.style(), home, book.book(id));
        var screen = layered.screen();
        // A screen style with no view sheet uses the default view sheet.
        var sheet = screen.view() == null ? QuestStyles.VIEW : screen.view();
        UI ui = QuestScreen.screen(sheet);
        // If a custom sheet fails to load, the default sheet is tried once; the default is not
        // retried when it was the one that failed.
        if (ui == null && !sheet.equals(QuestStyles.VIEW)) {
            ui = QuestScreen.screen(QuestStyles.VIEW);
        }
        // With no sheet at all, an empty root with the expected id is used so the lookups below
        // still have a tree to search.
        if (ui == null) {
            ui = UI.of(new UIElement().setId("eq_view"));
        }
        ui = QuestScreen.load(ui, QuestStyles.sheet(layered), screen.sheets());
        // The root gets the resolved style class and a per-book class, so sheets can target one
        // book's view.
        ui.rootElement.addClass(QuestStyles.rootClass(style)).addClass("eq_book_" + id);
        // The back target keeps fromBook as passed, even when the style came from the quest's own
        // book.
        Minecraft.getInstance().gui.setScreen(new QuestViewScreen(ui, quest, screen.art(), fromBook, fromChapter == null ? quest.chapter() : fromChapter));
    }

    /**
     * Opens another quest through {@link #open}, keeping this view's {@code fromBook} and
     * {@code fromChapter} as the back target.
     */
    void show(String questId) {
        open(questId, fromBook, fromChapter);
    }

    String questId() {
        return questId;
    }

    String fromBook() {
        return fromBook;
    }

    /**
     * Every element is looked up by id and replaced by a detached new element when the sheet lacks
     * it, so a partial sheet still builds a working screen.
     */
    private QuestViewScreen(UI ui, Quest quest, @Nullable Identifier art, String fromBook, @Nullable String fromChapter) {
        super(new ModularUI(ui), Component.translatable("embersquesting.screen.quest"));
        // Rounding is switched on before any layout is computed for this screen.
        modularUI.getTaffyTree().enableRounding();
        this.questId = quest.id();
        this.fromBook = fromBook;
        this.fromChapter = fromChapter;
        ui.rootElement.addClass("eq_view_screen");

        // Screen parts are taken from the root before the lookups below add children to it.
        ScreenParts parts = ScreenParts.take(ui.rootElement);

        find(ui, "eq_view_icon", UIElement.class, UIElement::new).addChild(icon);
        UIElement artBox = find(ui, "eq_view_art", UIElement.class, UIElement::new);
        // Hide the art box when there is no art or its resource is missing.
        if (art != null && Minecraft.getInstance().getResourceManager().getResource(art).isPresent()) {
            artBox.style(s -> s.backgroundTexture(SpriteTexture.of(art)));
        } else {
            artBox.setDisplay(false);
        }
        panel = new QuestPanel(find(ui, "eq_panel", UIElement.class, UIElement::new),
                true,
                parts,
                find(ui, "eq_view_title", Label.class, Label::new),
                find(ui, "eq_panel_desc", UIElement.class, UIElement::new),
                find(ui, "eq_panel_tasks_title", Label.class, Label::new),
                find(ui, "eq_panel_tasks", UIElement.class, UIElement::new),
                find(ui, "eq_panel_rewards_title", Label.class, Label::new),
                find(ui, "eq_panel_rewards", UIElement.class, UIElement::new),
                find(ui, "eq_pin", Button.class, Button::new), find(ui, "eq_claim", Button.class, Button::new),
                find(ui, "eq_accept", Button.class, Button::new), find(ui, "eq_decline", Button.class, Button::new),
                find(ui, "eq_abandon", Button.class, Button::new),
                this::onClose);
        find(ui, "eq_view_back", Button.class, Button::new).setOnClick(e -> onClose());

        // The first fill happens here; later fills come from the book listener added in init.
        refresh();
    }

    private static <T extends UIElement> T find(UI ui, String id, Class<T> type, Supplier<T> fallback) {
        // The fallback is created only when no element of that id and type exists; it is not
        // attached to the tree.
        return ui.selectId(id, type).findFirst().orElseGet(fallback);
    }

    /**
     * The quest is looked up again by id on each call, so it reflects the latest book and can also
     * find it removed.
     */
    private void refresh() {
        Quest quest = ClientQuests.book().quest(questId);
        if (quest == null) {
            // The quest is gone from the book; back out.
            onClose();
            return;
        }
        panel.show(quest);
        icon.show(quest);
    }

    @Override
    public void init() {
        super.init();
        // init can run more than once, for example on resize, so removing first keeps one listener
        // registered.
        ClientQuests.removeListener(listener);
        ClientQuests.addListener(listener);
    }

    @Override
    public void removed() {
        // The listener is removed before teardown so book updates no longer reach a closed screen.
        ClientQuests.removeListener(listener);
        super.removed();
    }

    /**
     * Escape closes the topmost open dialog first instead of the screen.
     */
    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == GLFW.GLFW_KEY_ESCAPE) {
            List<UIElement> children = modularUI.ui.rootElement.getChildren();
            // Only a dialog that is the last child of the root counts; a dialog nested deeper lets
            // Escape close the screen.
            if (!children.isEmpty() && children.getLast() instanceof Dialog dialog) {
                dialog.close();
                return true;
            }
        }
        return super.keyPressed(event);
    }

    @Override
    public void onClose() {
        // Return to the quest book screen this view was opened from.
        QuestScreen.open(fromBook, fromChapter == null ? "" : fromChapter);
        // Only close when this is still the current screen.
        if (Minecraft.getInstance().gui.screen() == this) {
            super.onClose();
        }
    }

    /**
     * Fills eq_view_icon: item icons are rendered spinning through {@link SpinRenderer} via
     * {@link GUIContext#addPicturesInPictureState}; any other icon is drawn as the element's
     * background texture.
     */
    private static final class Spinner extends UIElement {

        private ItemStack stack = ItemStack.EMPTY;

        Spinner() {
            addClass("eq_view_spinner");
            layout(l -> {
                l.widthPercent(100);
                l.heightPercent(100);
            });
            setAllowHitTest(false);
        }

        void show(Quest quest) {
            IGuiTexture texture = QuestNode.texture(quest);
            // Only quests whose icon is an item texture get a spinning stack; other icons keep
            // their texture as the background.
            stack = texture instanceof ItemStackTexture
                    ? QuestNode.icon(quest, QuestNode.iconState(quest, ClientQuests.state(quest.id())))
                    : ItemStack.EMPTY;
            // An item is drawn by the spinner itself, so the background stays empty then.
            style(s -> s.backgroundTexture(stack.isEmpty() ? texture : IGuiTexture.EMPTY));
        }

        public void drawBackgroundAdditional(IGUIContext context) {
            // The spin needs the concrete context for its picture-in-picture queue; other contexts
            // draw nothing.
            if (stack.isEmpty() || !(context instanceof GUIContext ctx)) {
                return;
            }
            float w = getContentWidth();
            float h = getContentHeight();
            // The item is drawn square, sized by the shorter side of the content box.
            float size = Math.min(w, h);

            // Ticks plus partial tick give a smooth angle; with no UI attached the angle stays at
            // zero.
            float elapsed = getModularUI() == null ? 0F : getModularUI().getTickCounter() + ctx.partialTick;
            Minecraft mc = Minecraft.getInstance();
            var state = new ItemStackRenderState();
            mc.getItemModelResolver().updateForTopItem(state, stack, ItemDisplayContext.GUI, mc.level, null, 0);

            // Content box in screen space.
            var m = ctx.pose.pose;
            var min = m.transformPosition(new Vector2f(getContentX(), getContentY()));
            var max = m.transformPosition(new Vector2f(getContentX() + w, getContentY() + h));
            // Queued as a picture-in-picture state, scaled by the pose's zoom and clipped by the current scissor.
            float zoom = (float) Math.sqrt(Math.abs(m.determinant()));
            // The rotation runs at twice the elapsed ticks; min and max are taken per axis because
            // the transform can flip corners.
            ctx.addPicturesInPictureState(new SpinRenderer.State(state, elapsed * 2F,
                    (int) Math.round(Math.min(min.x, max.x)), (int) Math.round(Math.min(min.y, max.y)),
                    (int) Math.round(Math.max(min.x, max.x)), (int) Math.round(Math.max(min.y, max.y)),
                    size * zoom, ctx.peekScissor()));
        }
    }
}

package dev.pellatec.embersquesting.client.editor;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.data.TextWrap;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Button;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Label;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;
import com.lowdragmc.lowdraglib2.gui.ui.style.PropertyRegistry;

import dev.pellatec.embersquesting.client.ui.Confirm;
import dev.pellatec.embersquesting.client.ui.Description;
import dev.pellatec.embersquesting.client.ui.QuestScreen;
import dev.vfyjxf.taffy.style.TaffyDimension;

import it.unimi.dsi.fastutil.floats.FloatObjectPair;

import java.util.function.BooleanSupplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.input.InputQuirks;
import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Base for the editor's layers: a {@link Dialog} split into three regions —
 * {@link #head}, {@link #body} and {@link #footer}. A layer is pushed onto the
 * editor's layer stack and removed from it again by {@link #pop}.
 */
public abstract class Layer extends Dialog {
    /**
     * The title label; its text is fitted by Description.fit in the constructor and it sits first
     * in the head.
     */
    protected final Label title = new Label();

    protected final UIElement head = new UIElement().addClass("eq_head_inner");
    protected final UIElement body = new UIElement().addClass("eq_layer_body");
    protected final UIElement footer = new UIElement().addClass("eq_foot_inner");

    @Nullable
    private EditorLayers layers;
    @Nullable
    private Runnable enter;

    /**
     * @param cls the variant's style class; {@code eq_layer_full} spans the
     *            whole screen with a centered column
     */
    protected Layer(String cls, Component text) {
        // Layers never close on their own: clicking outside or the dialog's auto-close would
        // bypass back() and the dirty checks, so closing always goes through pop().
        setAutoClose(false);
        setClickOutsideClose(false);
        addClass("eq_layer");
        addClass(cls);

        // The dialog's built-in title bar is hidden; the layer draws its own title inside the head
        // region instead.
        titleBar.setDisplay(false);
        if (cls.equals("eq_layer_full")) {
            // Full screen, with head, body and footer held to a centered column.
            overlay.layout(l -> l.widthPercent(100).heightPercent(100).gapAll(0));
            contentContainer.layout(l -> l.widthPercent(100).flex(1));
            head.layout(l -> l.maxWidth(708.0F).marginHorizontalAuto());
            // The body is slightly wider than the head and footer.
            body.layout(l -> l.maxWidth(720.0F).marginHorizontalAuto().widthPercent(100));
            footer.layout(l -> l.maxWidth(708.0F).marginHorizontalAuto().widthPercent(100));
        }

        // The dialog's own button bar hosts the footer.
        buttonContainer.addClass("eq_footer");
        // The footer lives in the button bar, so noFooter() must remove it from there and hide the
        // bar.
        buttonContainer.addChild(footer);

        title.addClass("eq_layer_title");
        Description.fit(title, text, title);
        head.addChild(title);
        UIElement bar = new UIElement().addClass("eq_layer_head");
        bar.addChild(head);
        addContent(bar);

        addContent(body);

        // Enter is handled on the whole layer so it fires the primary action from any field except
        // a TextArea, where Enter must insert a newline.
        addEventListener("keyDown", e -> {
            // Enter or keypad Enter; nothing happens until primary() has set enter.
            if (enter != null
                    && (e.keyCode == GLFW.GLFW_KEY_ENTER || e.keyCode == GLFW.GLFW_KEY_KP_ENTER)
                    && !(e.target instanceof TextArea)) {
                e.stopPropagation(); // Enter is consumed by the primary action
                enter.run();
            }
        });
    }

    /**
     * Sets the layer width, clamped to the viewport of the live quest screen
     * (or the game window when none is open).
     *
     * @return the clamped width, so a full layer can rebalance its columns
     */
    protected float size(float width) {
        QuestScreen screen = QuestScreen.current();
        // Keeps an 8px margin on each side: a request of 460 on a 300-wide screen yields 284.
        float fit = Math.min(width,
                (screen != null ? screen.width : Minecraft.getInstance().getWindow().getGuiScaledWidth()) - 16);
        width(TaffyDimension.length(fit));
        // The content and button bars get the same width.
        contentContainer.layout(l -> l.width(fit));
        buttonContainer.layout(l -> l.width(fit));
        return fit;
    }

    /**
     * Clamps a body height to the room left beside the chrome, never going
     * below 48.
     */
    protected static float room(float height, float chrome) {
        QuestScreen screen = QuestScreen.current();
        // With a 250-high screen and 110 of chrome, a request of 320 yields 140; a screen too
        // short for any room still gives 48.
        return Math.max(48, Math.min(height,
                (screen != null ? screen.height : Minecraft.getInstance().getWindow().getGuiScaledHeight()) - chrome));
    }

    /** Drops the footer and puts a back button into the head instead. */
    protected void noFooter() {
        buttonContainer.removeChild(footer);
        buttonContainer.setDisplay(false);
        // Without a footer there is no cancel or primary button, so the back button in the head is
        // the only visible way out.
        head.addChild(JsonForm.button("embersquesting.editor.back", this::back));
    }

    /** The layer's primary button; Enter activates it unless disabled. */
    protected Button primary(String key, Runnable action) {
        // Only the last call to primary() is bound to Enter, since each call overwrites enter.
        Button button = JsonForm.button(key, action);
        button.addClass("__confirm-button__");
        button.addClass("eq_primary");
        enter = () -> {
            // Enter goes through the same active check as a click, so a disabled primary button
            // cannot be triggered from the keyboard.
            if (button.isActive()) {
                action.run();
            }
        };
        return button;
    }

    /** The universal cancel; discards edits after confirmation. */
    protected Button cancel(BooleanSupplier dirty) {
        return JsonForm.button("embersquesting.editor.cancel", () -> {
            // A clean layer closes at once; only unsaved edits need the discard confirmation.
            if (!dirty.getAsBoolean()) {
                pop();
                return;
            }
            Confirm.dialog(
                            Component.translatable("embersquesting.editor.discard_title"),
                            Component.translatable("embersquesting.editor.discard_confirm"),
                            "embersquesting.editor.discard",
                            this::pop)
                    .show(getModularUI());
        });
    }

    /** Blinks the element's opacity twice. */
    protected static void flash(UIElement element) {
        // Opacity keyframes over 0.6 seconds: fully visible at the start, middle and end, dipping
        // to 0.2 at a quarter and three quarters.
        element.animation(a -> a
                .duration(0.6F)
                .style(
                        PropertyRegistry.OPACITY,
                        FloatObjectPair.of(0.00F, 1.0F),
                        FloatObjectPair.of(0.25F, 0.2F),
                        FloatObjectPair.of(0.50F, 1.0F),
                        FloatObjectPair.of(0.75F, 0.2F),
                        FloatObjectPair.of(1.00F, 1.0F))
                .start());
    }

    /** Closes the layer. */
    public abstract void back();

    /** Escape unwinds exactly like back. */
    public void escape() {
        back();
    }

    /** The Escape unwind shared by every dirty-tracking layer: back when
     *  clean, the leave prompt when not. */
    protected void escape(BooleanSupplier dirty) {
        if (!dirty.getAsBoolean()) {
            back();
            return;
        }
        // Capture the focused element before opening the prompt and restore
        // it when the prompt closes.
        var focused = getModularUI().getFocusedElement();
        // The prompt offers discard, keep editing and save; the layer stays
        // open under it until a choice is made.
        var dialog = new Dialog();
        dialog.setOnClose(() -> {
            // The element may have been removed from the UI while the prompt was open; refocusing
            // a detached element is skipped.
            if (focused != null && focused.getModularUI() != null) {
                focused.focus();
            }
        });
        dialog.setTitle(Component.translatable("embersquesting.editor.leave_title").getString());
        dialog.width(TaffyDimension.length(240));
        Label text = new Label();
        text.textStyle(s -> s.textWrap(TextWrap.WRAP).adaptiveHeight(true));
        text.setText(Component.translatable("embersquesting.editor.leave_text"));
        text.layout(l -> l.widthPercent(100));
        dialog.addContent(text);

        Button discard = JsonForm.button("embersquesting.editor.discard", () -> {
            dialog.close();
            // Discard pops directly, skipping back(), so the edits are never sent.
            pop();
        });
        discard.setId("eq_leave_discard");
        Button keep = JsonForm.button("embersquesting.editor.keep_editing", dialog::close);
        keep.setId("eq_leave_keep");
        keep.addClass("__cancel-button__");
        Button save = JsonForm.button("embersquesting.editor.save_close", () -> {
            dialog.close();
            // Save closes the prompt first, then runs back(), which commits; if back() fails it
            // leaves the layer open with its own error.
            back();
        });
        save.setId("eq_leave_save");
        save.addClass("__confirm-button__");

        dialog.addButton(discard);
        dialog.addButton(keep);
        dialog.addButton(save);
        // Enter, keypad Enter and the platform's edit shortcut plus S all mean save,
        // matching the save button.
        dialog.addEventListener("keyDown", e -> {
            boolean ctrl = (e.modifiers & InputQuirks.EDIT_SHORTCUT_KEY_MODIFIER) != 0;
            if (e.keyCode == GLFW.GLFW_KEY_ENTER || e.keyCode == GLFW.GLFW_KEY_KP_ENTER
                    || (e.keyCode == GLFW.GLFW_KEY_S && ctrl)) {
                e.stopPropagation();
                dialog.close();
                back();
            }
        });
        dialog.show(getModularUI());
    }

    /** Pops this layer off its stack, if it is attached to one. */
    public final void pop() {
        // A layer not yet attached to a stack ignores pop().
        if (layers != null) {
            layers.pop(this);
        }
    }

    /** Internal: wires the layer stack this layer belongs to. */
    void attach(EditorLayers layers) {
        this.layers = layers;
    }
}

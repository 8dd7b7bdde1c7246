// Stand-in for LDLib2's Dialog: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.ModularUI;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import dev.vfyjxf.taffy.style.TaffyDimension;
import org.jetbrains.annotations.Nullable;

/**
 * A modal layer added to the UI's root (or another parent); its overlay is the box inside that holds
 * the title bar, content and buttons. Closing removes the layer.
 */
public class Dialog extends UIElement {
    public final UIElement overlay = new UIElement();
    public final UIElement titleBar = new UIElement();
    public final Label title = new Label();
    public final UIElement contentContainer = new UIElement();
    public final UIElement buttonContainer = new UIElement();
    @Nullable private Runnable onClose;
    private boolean clickOutsideClose = true, autoClose = true;
    @Nullable private TaffyDimension width;

    public Dialog() {
        titleBar.addChild(title);
        overlay.addChildren(titleBar, contentContainer, buttonContainer);
        addChild(overlay);
        addEventListener("mouseDown", e -> {
            if (clickOutsideClose && e.target == this) close();
        });
        // Modal: mouse input inside the layer goes no further down the tree.
        stopInteractionEventsPropagation();
    }

    /** A dialog with a title, a message and an OK button that closes it. */
    public static Dialog showNotification(String title, String message, Runnable onClose) {
        var dialog = new Dialog();
        dialog.setTitle(title);
        dialog.addContent(new Label().setText(message));
        dialog.addButton(new Button().setText("gui.ok", true).setOnClick(e -> dialog.close()));
        dialog.setOnClose(onClose);
        return dialog;
    }

    /** Places the box at a screen position and size instead of centring it; a size of 0 is automatic. */
    public Dialog windowMode(float x, float y, float width, float height) {
        overlay.layout(l -> {
            l.left(x).top(y);
            if (width > 0) l.width(width);
            if (height > 0) l.height(height);
        });
        return this;
    }

    public Dialog setTitle(String title) {
        this.title.setText(title, true);
        return this;
    }

    public Dialog addContent(UIElement content) {
        contentContainer.addChild(content);
        return this;
    }

    public Dialog addButton(Button button) {
        buttonContainer.addChild(button);
        return this;
    }

    public Dialog width(TaffyDimension width) {
        this.width = width;
        if (width.isLength()) overlay.layout(l -> l.width(width.value()));
        return this;
    }

    public Dialog setOnClose(@Nullable Runnable onClose) {
        this.onClose = onClose;
        return this;
    }

    public Dialog setClickOutsideClose(boolean close) {
        clickOutsideClose = close;
        return this;
    }

    /** Whether the dialog closes itself once its UI goes away. */
    public Dialog setAutoClose(boolean close) {
        autoClose = close;
        return this;
    }

    public Dialog show(ModularUI ui) {
        return show(ui.ui.rootElement);
    }

    public Dialog show(UIElement parent) {
        parent.addChild(this);
        return this;
    }

    public boolean isShowing() {
        return getParent() != null;
    }

    public void close() {
        if (!isShowing()) return;
        removeSelf();
        if (onClose != null) onClose.run();
    }
}

// Stand-in for LDLib2's ScrollerView (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

/** A view port over a scrolled container, with a vertical and a horizontal scroller. */
public class ScrollerView extends UIElement {
    /** Sizing rules of the view. */
    public static class ScrollerStyle {
        private boolean adaptiveHeight;

        public ScrollerStyle adaptiveHeight(boolean adaptive) { adaptiveHeight = adaptive; return this; }
        public boolean adaptiveHeight() { return adaptiveHeight; }
    }

    public final UIElement viewPort = new UIElement();
    public final UIElement container = new UIElement();
    public final Scroller verticalScroller = new Scroller(v -> { });
    public final Scroller horizontalScroller = new Scroller(v -> { });
    private final ScrollerStyle scrollerStyle = new ScrollerStyle();

    public ScrollerView() {
        viewPort.addChild(container);
        addChildren(viewPort, verticalScroller, horizontalScroller);
    }

    public ScrollerView addScrollViewChild(UIElement child) {
        container.addChild(child);
        return this;
    }

    public ScrollerView addScrollViewChildren(UIElement... children) {
        container.addChildren(children);
        return this;
    }

    public ScrollerView clearAllScrollViewChildren() {
        container.clearAllChildren();
        return this;
    }

    public float getContainerWidth() {
        return container.getSizeWidth();
    }

    public float getContainerHeight() {
        return container.getSizeHeight();
    }

    protected float horizontalClamp(float normalizedValue) {
        return Math.clamp(normalizedValue, 0, 1);
    }

    protected float verticalClamp(float normalizedValue) {
        return Math.clamp(normalizedValue, 0, 1);
    }

    /** Scrolls so the child's top is at the top of the view. */
    public void scrollToChild(UIElement child) {
        verticalScroller.setValue(child.getPositionY() - container.getPositionY(), true);
    }

    public ScrollerStyle getScrollerStyle() {
        return scrollerStyle;
    }

    public ScrollerView scrollerStyle(Consumer<ScrollerStyle> edit) {
        edit.accept(scrollerStyle);
        return this;
    }
}

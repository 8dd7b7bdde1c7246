package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.ScrollerView;
import com.lowdragmc.lowdraglib2.gui.ui.elements.TextArea;

import dev.vfyjxf.taffy.geometry.TaffyPoint;
import dev.vfyjxf.taffy.style.Overflow;

/**
 * Helpers for {@link ScrollerView} containment and scrolling.
 */
public final class Scrollers {

    private Scrollers() {}

    /** Hide overflow on both axes so the scroller's content stays inside it. */
    public static ScrollerView contain(ScrollerView scroller) {
        scroller.getTaffyStyle().style.overflow = new TaffyPoint(Overflow.HIDDEN, Overflow.HIDDEN);
        scroller.markTaffyStyleDirty();
        return scroller;
    }

    /**
     * Scroll a wide TextArea with Shift+wheel.
     */
    public static TextArea sideways(TextArea area) {
        area.addEventListener("mouseWheel", e -> {
            // Only while the horizontal bar shows; otherwise the wheel goes on to vertical
            // scrolling.
            if (e.isShiftDown() && e.deltaY != 0 && area.horizontalScroller.isDisplayed()) {
                area.horizontalScroller.scrollByWheel(e.deltaY);
                e.stopPropagation();
            }
        }, true);
        return area;
    }

    static void containAncestor(UIElement element) {
        // Only the nearest scroller is affected, and the element itself counts if it is one.
        for (var e = element; e != null; e = e.getParent()) if (e instanceof ScrollerView scroller) {
            contain(scroller);
            return;
        }
    }

    /** Bring the nearest enclosing scroller back to its top. */
    static void top(UIElement element) {
        for (var e = element; e != null; e = e.getParent()) if (e instanceof ScrollerView scroller) {
            scroller.verticalScroller.setNormalizedValue(0f);
            return;
        }
    }
}

package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.Dialog;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;

import dev.vfyjxf.taffy.style.AlignContent;
import dev.vfyjxf.taffy.style.AlignItems;
import dev.vfyjxf.taffy.style.TaffyDimension;

import java.util.function.Supplier;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector2f;

/**
 * A dialog holding a quest panel. With an anchor it is placed beside the anchor's rectangle every frame, inside its parent's bounds;
 * without one it is centred over a shade.
 */
final class QuestPopup extends Dialog {

    /**
     * Gap kept between the popup and the edges of its parent.
     */
    private static final float MARGIN = 6;

    private final UIElement panel;

    /**
     * Gives x0, y0, x1, y1 of the anchor rectangle; x1 and y1 are the right and bottom edges, as
     * built by around().
     */
    private final @Nullable Supplier<float @Nullable []> anchor;

    private final boolean below;

    /**
     * Last applied panel width, floored to whole pixels.
     */
    private float width = 280;

    /**
     * NaN means no placement yet, so the first placement never counts as settled.
     */
    private float left = Float.NaN;

    private float top = Float.NaN;

    /**
     * @param anchor supplies the rectangle to place the popup beside (a supplied {@code null} centres it), or {@code null} for a shaded,
     *    centred popup
     */
    QuestPopup(UIElement panel, @Nullable Supplier<float @Nullable []> anchor, boolean below) {
        this.panel = panel;
        this.anchor = anchor;
        this.below = below;
        // The owner closes the popup, and the dialog itself takes no hits.
        setAutoClose(false);
        setAllowHitTest(false);
        // Size to the content instead of a fixed width.
        width(TaffyDimension.auto());
        overlay.getLayout().maxHeightPercent(80);
        if (anchor == null) {
            addClass("eq_popup_shade"); // shaded, centred popup
        } else {
            // anchored: placed by hand from the top-left
            getLayout().justifyContent(AlignContent.FLEX_START);
            getLayout().alignItems(AlignItems.FLEX_START);
        }
        // Let the content fill the container and shrink below its natural height.
        contentContainer.layout(layout -> {
            layout.paddingAll(0);
            layout.flex(1);
            layout.minHeight(0);
        }).style(style -> style.backgroundTexture(IGuiTexture.EMPTY));
        panel.addClass("eq_popup");
        addContent(panel);
    }

    boolean open() {
        // A dialog attached to a parent is treated as shown.
        return getParent() != null;
    }

    @Override
    public Dialog show(UIElement parent) {
        // Cleared on each show so the popup must settle again before it becomes visible.
        left = Float.NaN;
        top = Float.NaN;
        // An anchored popup stays hidden until its placement has settled, so it doesn't flash at a wrong spot.
        overlay.setVisible(anchor == null);
        return super.show(parent);
    }

    @Override
    public void drawBackgroundAdditional(@NotNull IGUIContext guiContext) {
        // Placement runs every frame before drawing, so the popup follows an anchor that moves.
        place();
        super.drawBackgroundAdditional(guiContext);
    }

    private void place() {
        // Before the first layout the overlay has no width, so its height cannot be used for
        // placement yet.
        if (anchor == null || overlay.getSizeWidth() <= 0) {
            return;
        }
        float height = overlay.getSizeHeight();
        float[] node = anchor.get();
        // Without a parent, fall back to the dialog's own bounds.
        var bounds = getParent() == null ? this : getParent();
        // Keep a margin inside those bounds.
        var left0 = bounds.getPositionX() + MARGIN;
        var top0 = bounds.getPositionY() + MARGIN;
        var right = bounds.getPositionX() + bounds.getSizeWidth() - MARGIN;
        var bottom = bounds.getPositionY() + bounds.getSizeHeight() - MARGIN;
        var at = node == null ? MapMath.center(left0, top0, right, bottom, height)
            : below ? MapMath.below(left0, top0, right, bottom, (node[0] + node[2]) / 2, node[1], node[3], height)
            : MapMath.popup(left0, top0, right, bottom, node[0], node[1], node[2], node[3], height);
        var x = at.x() - getPositionX();
        var y = at.y() - getPositionY();
        // A whole-pixel width and a half-pixel tolerance keep the popup from jittering between frames.
        var w = (float) Math.floor(at.width());
        // The negated comparisons make a NaN distance count as settled rather than moved.
        if (!Float.isNaN(left) && !(Math.abs(x - left) > 0.5F) && !(Math.abs(y - top) > 0.5F) && w == width) {
            // Same spot as last frame: the placement has settled, so show it.
            overlay.setVisible(true);
            return;
        }
        left = x;
        top = y;
        width = w;
        // Changing position or width triggers another layout, and the next frame checks whether
        // the popup has settled.
        overlay.getLayout().left(left).top(top);
        panel.getLayout().width(width);
    }

    /**
     * World-space {@code x0, y0, x1, y1} of a node, padded by a share of its width and grown to cover its displayed children. With
     * {@code row}, the bottom is that of the tallest sibling on the node's row.
     */
    static float @Nullable [] around(@Nullable UIElement node, boolean row) {
        if (node == null) {
            return null;
        }
        var min = node.localToWorld(new Vector2f(node.getPositionX(), node.getPositionY()));
        var max = node.localToWorld(new Vector2f(node.getPositionX() + node.getSizeWidth(), node.getPositionY() + node.getSizeHeight()));
        // Pad on every side by 8% of the width.
        var spread = (max.x - min.x) * 0.08F;
        min.sub(spread, spread);
        max.add(spread, spread);
        for (var child : node.getChildren()) {
            if (child.isDisplayed()) {
                min.min(child.localToWorld(new Vector2f(child.getPositionX(), child.getPositionY())));
                max.max(child.localToWorld(new Vector2f(
                    child.getPositionX() + child.getSizeWidth(),
                    child.getPositionY() + child.getSizeHeight()
                )));
            }
        }
        return new float[]{min.x, min.y, max.x, row ? rowBottom(node) : max.y};
    }

    /** World-space bottom of the node's row: the lowest bottom among siblings sharing its top. */
    private static float rowBottom(UIElement node) {
        float bottom = node.getPositionY() + node.getSizeHeight();
        if (node.getParent() != null) {
            for (var sibling : node.getParent().getChildren()) {
                // Siblings match only on an exactly equal top, so stops laid out on the same row
                // share a bottom.
                if (sibling.getPositionY() == node.getPositionY()) {
                    bottom = Math.max(bottom, sibling.getPositionY() + sibling.getSizeHeight());
                }
            }
        }
        // The bottom is found in local coordinates and turned into world space through the node,
        // just like the other corners.
        return node.localToWorld(new Vector2f(node.getPositionX(), bottom)).y;
    }
}

package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;

import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.Collection;

import net.minecraft.client.Minecraft;

import org.joml.Matrix3x2f;

/**
 * The quest nodes' item icons and requirement badges, drawn in one pass. This element covers the
 * given area but takes no hovers.
 */
final class NodeIcons extends UIElement {
    /**
     * Read on every frame; the collection is held, not copied, so nodes added or removed elsewhere
     * show up on the next draw.
     */
    private final Collection<QuestNode> nodes;
    /** The most recent frame's render-item calls. */
    private int shown;
    /** Nodes that were not culled and draw their children this frame. */
    int visible;

    NodeIcons(Collection<QuestNode> nodes, float left, float top, float width, float height) {
        this.nodes = nodes;
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(left);
            l.top(top);
            l.width(width);
            l.height(height);
        });
        setAllowHitTest(false);
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext ctx)) return;
        var mc = Minecraft.getInstance();
        // Both counters restart each frame, so they hold only the most recent pass.
        shown = 0;
        visible = 0;
        // Composite icons change the tint; restored after the loop.
        int color = ctx.elementColor;
        float gui = (float) UISurface.current().guiScale();
        for (var node : nodes) {
            // Culled nodes or nodes not drawing children draw neither icon nor item and are not
            // counted as visible.
            if (node.isCulled() || !node.shouldDrawChildren()) continue;
            visible++;
            UIElement icon = node.icon;
            if (!icon.isDisplayed()) continue;
            // A composite icon draws its own texture rather than an item.
            if (node.composite != null) {
                ctx.setElementColor(icon.getStyle().color());
                ctx.drawTexture(
                        node.composite,
                        icon.getPositionX(),
                        icon.getPositionY(),
                        icon.getSizeWidth(),
                        icon.getSizeHeight());
                continue;
            }
            // Empty stacks draw nothing and are not counted in shown.
            if (node.stack.isEmpty()) continue;
            shown++;
            ctx.pose.pushPose();
            ctx.pose.translate(icon.getPositionX(), icon.getPositionY());
            // Snap the translation to whole physical pixels so the 16x16 item isn't resampled.
            Matrix3x2f at = ctx.pose.pose;
            // Example: at gui scale 3 an offset of 10.2 becomes round(30.6)/3 = 31/3, a whole
            // physical pixel.
            at.m20 = Math.round(at.m20 * gui) / gui;
            at.m21 = Math.round(at.m21 * gui) / gui;
            // Items render at 16x16, so this scale fits them to the icon's size; it comes after
            // the snap so the snapped origin is kept.
            ctx.pose.scale(icon.getSizeWidth() / 16f, icon.getSizeHeight() / 16f);
            ctx.graphics.item(node.stack, 0, 0);
            ctx.graphics.itemDecorations(mc.font, node.stack, 0, 0);
            ctx.pose.popPose();
        }
        ctx.setElementColor(color);
        // Badges are drawn in a second pass so they sit above every icon, and culled nodes still
        // draw theirs when they draw children.
        for (var node : nodes) {
            if (node.shouldDrawChildren()) node.badge.drawInBackground(ctx);
        }
    }

    int shown() {
        return shown;
    }
}

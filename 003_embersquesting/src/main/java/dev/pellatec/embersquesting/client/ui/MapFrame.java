package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelperClient;

import dev.vfyjxf.taffy.style.TaffyPosition;

/**
 * The graph overlay: a border around the whole graph or, as a band, a tinted box with a border,
 * outlined in the grid accent color. The stroke keeps one screen pixel of width at any map zoom.
 */
public final class MapFrame extends UIElement {

    private final GraphView graph;
    /**
     * A band gets its bounds from span() and draws a tinted fill; otherwise the frame fills its
     * parent.
     */
    private final boolean band;

    MapFrame(GraphView graph, boolean band) {
        this.graph = graph;
        this.band = band;
        setAllowHitTest(false);
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            if (!band) {
                l.left(0);
                l.top(0);
                l.widthPercent(100);
                l.heightPercent(100);
            }
        });
    }

    /** Place the element on [left, top, right, bottom] content-space bounds. */
    void span(float[] rect) {
        layout(l -> {
            l.left(rect[0]);
            l.top(rect[1]);
            // The rect must be normalized, with right >= left and bottom >= top, or the size goes
            // negative.
            l.width(rect[2] - rect[0]);
            l.height(rect[3] - rect[1]);
        });
    }

    /** The grid accent as a framing color at fixed alpha, white when the accent is fully transparent. */
    public static int line(GraphView graph) {
        int accent = graph.getGraphViewStyle().gridAccentColor();
        // The output alpha is always 0xE0. The accent's own alpha only decides whether its RGB or
        // white is used.
        return 0xE0000000 | ((accent >>> 24) == 0 ? 0xFFFFFF : accent & 0xFFFFFF);
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext g)) return;
        int line = line(graph);
        float x = getPositionX();
        float y = getPositionY();
        float w = getSizeWidth();
        float h = getSizeHeight();
        // One screen pixel wide, but never more than half the box.
        float t = Math.min(1f / graph.getScale(), Math.min(w, h) / 2f);
        // The band fill uses a fixed 0x28 alpha over the line RGB.
        if (band) DrawerHelperClient.drawSolidRect(g, x, y, w, h, 0x28000000 | (line & 0xFFFFFF));
        DrawerHelperClient.drawSolidRect(g, x, y, w, t, line);
        DrawerHelperClient.drawSolidRect(g, x, y + h - t, w, t, line);
        // The side strokes are inset by t top and bottom so the corners are not painted twice
        // under a translucent color.
        DrawerHelperClient.drawSolidRect(g, x, y + t, t, h - 2 * t, line);
        DrawerHelperClient.drawSolidRect(g, x + w - t, y + t, t, h - 2 * t, line);
    }
}

package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.elements.GraphView;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.lowdragmc.lowdraglib2.gui.util.DrawerHelperClient;

import dev.vfyjxf.taffy.style.TaffyPosition;

/**
 * a padlock drawn over a node, scaled against the graph's zoom so it keeps its
 * size as the map zooms.
 */
final class LockGlyph extends UIElement {
    /** the backing shade: translucent black. */
    private static final int SHADE = 0xA0000000;
    private final GraphView graph;

    LockGlyph(GraphView graph) {
        this.graph = graph;
        setAllowHitTest(false);
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(0);
            l.top(0);
            l.widthPercent(100);
            l.heightPercent(100);
        });
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        if (!(context instanceof GUIContext g)) return;
        // One unit is one screen pixel at any zoom, e.g. a scale of 2 gives u = 0.5.
        float u = 1f / graph.getScale();
        float x = getPositionX() + u;
        float y = getPositionY() + u;
        // a 9x10 shaded backing with a padlock in the map's line colour: a 3-wide
        // shackle top with two 2px sides over a 7x5 body, and a 1x2 keyhole.
        int line = MapFrame.line(graph);
        DrawerHelperClient.drawSolidRect(g, x, y, 9 * u, 10 * u, SHADE);
        DrawerHelperClient.drawSolidRect(g, x + 3 * u, y + u, 3 * u, u, line);
        DrawerHelperClient.drawSolidRect(g, x + 2 * u, y + 2 * u, u, 2 * u, line);
        DrawerHelperClient.drawSolidRect(g, x + 6 * u, y + 2 * u, u, 2 * u, line);
        DrawerHelperClient.drawSolidRect(g, x + u, y + 4 * u, 7 * u, 5 * u, line);
        // Drawn last in the shade colour, cutting the keyhole out of the body.
        DrawerHelperClient.drawSolidRect(g, x + 4 * u, y + 5 * u, u, 2 * u, SHADE);
    }
}

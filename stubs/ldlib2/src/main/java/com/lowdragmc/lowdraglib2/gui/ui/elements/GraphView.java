// Stand-in for LDLib2's GraphView: only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.ui.elements;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import java.util.function.Consumer;

/** A pannable, zoomable canvas: children of its content root sit in graph space. */
public class GraphView extends UIElement {
    /** Grid look. */
    public static class GraphViewStyle {
        private float gridSize = 16;
        private int gridLineColor, gridAccentColor;

        public GraphViewStyle gridSize(float size) { gridSize = size; return this; }
        public float gridSize() { return gridSize; }
        public GraphViewStyle gridLineColor(int color) { gridLineColor = color; return this; }
        public int gridLineColor() { return gridLineColor; }
        public GraphViewStyle gridAccentColor(int color) { gridAccentColor = color; return this; }
        public int gridAccentColor() { return gridAccentColor; }
    }

    /** Below this scale only blocks are drawn. */
    private static final float BLOCK_SCALE = 0.3f;

    public final UIElement contentRoot = new UIElement();
    private final GraphViewStyle graphViewStyle = new GraphViewStyle();
    private float scale = 1, offsetX, offsetY;

    public GraphView() {
        addChild(contentRoot);
    }

    public GraphView addContentChild(UIElement child) {
        contentRoot.addChild(child);
        return this;
    }

    public GraphView clearAllContentChildren() {
        contentRoot.clearAllChildren();
        return this;
    }

    public float getScale() {
        return scale;
    }

    public float getOffsetX() {
        return offsetX;
    }

    public float getOffsetY() {
        return offsetY;
    }

    public void setView(float offsetX, float offsetY, float scale) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.scale = scale;
    }

    /** Frames the graph-space box (x, y, width, height) in the view, leaving a margin fraction around it. */
    public void fit(float x, float y, float width, float height, float margin) {
        float w = Math.max(getSizeWidth(), 1), h = Math.max(getSizeHeight(), 1);
        float s = Math.min(w / Math.max(width, 1e-3f), h / Math.max(height, 1e-3f)) / (1 + margin);
        setView(w / 2 - (x + width / 2) * s, h / 2 - (y + height / 2) * s, s);
    }

    public GraphViewLod getLod() {
        return scale < BLOCK_SCALE ? GraphViewLod.BLOCK : GraphViewLod.FULL;
    }

    public GraphViewStyle getGraphViewStyle() {
        return graphViewStyle;
    }

    public GraphView graphViewStyle(Consumer<GraphViewStyle> edit) {
        edit.accept(graphViewStyle);
        return this;
    }
}

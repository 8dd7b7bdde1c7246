/*
 * Collects screen-space vertices in growing parallel arrays and replays them when the GUI renderer
 * asks for vertices. Each vertex takes four floats (x, y, u, v) in data and one colour in colors,
 * and size counts vertices. Every added vertex also widens a running bounding box, which bounds
 * turns into whole pixels and cuts to the scissor.
 */
package dev.pellatec.embersquesting.client.ui;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Arrays;

import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.state.gui.GuiElementRenderState;

import org.jetbrains.annotations.Nullable;

/**
 * Quads of screen-space vertices drawn as one GUI element with its own pipeline, textures and
 * scissor; callers transform positions through the current pose before adding them.
 */
final class Mesh implements GuiElementRenderState {

    private final RenderPipeline pipeline;
    private final TextureSetup textures;
    @Nullable private final ScreenRectangle scissor;
    private final boolean uv;
    /**
     * 64 floats hold 16 vertices, which matches the 16 colours. Both arrays therefore fill up at
     * the same vertex.
     */
    private float[] data = new float[64];
    private int[] colors = new int[16];
    private int size;
    /**
     * Starting at opposite extremes lets the first vertex set both minimum and maximum.
     */
    private float minX = Float.MAX_VALUE;
    private float minY = Float.MAX_VALUE;
    private float maxX = -Float.MAX_VALUE;
    private float maxY = -Float.MAX_VALUE;

    Mesh(RenderPipeline pipeline, TextureSetup textures, @Nullable ScreenRectangle scissor, boolean uv) {
        this.pipeline = pipeline;
        this.textures = textures;
        this.scissor = scissor;
        this.uv = uv;
    }

    /**
     * Untextured shortcut that stores zero UVs.
     */
    void vertex(float x, float y, int color) {
        vertex(x, y, 0, 0, color);
    }

    /** UV-carrying vertex for textured pipelines; the UVs are ignored when the mesh was built without them. */
    void vertex(float x, float y, float u, float v, int color) {
        // Both arrays double together, which keeps data at exactly four times the length of
        // colors.
        if (size * 4 == data.length) {
            data = Arrays.copyOf(data, data.length * 2);
            colors = Arrays.copyOf(colors, colors.length * 2);
        }
        data[size * 4] = x;
        data[size * 4 + 1] = y;
        data[size * 4 + 2] = u;
        data[size * 4 + 3] = v;
        colors[size++] = color;
        minX = Math.min(minX, x);
        minY = Math.min(minY, y);
        maxX = Math.max(maxX, x);
        maxY = Math.max(maxY, y);
    }

    boolean isEmpty() {
        return size == 0;
    }

    @Override
    public void buildVertices(VertexConsumer consumer) {
        for (int i = 0; i < size; i++) {
            int at = i * 4;
            // The uv flag chosen at construction sets the vertex shape for every vertex, not per
            // call.
            if (uv) consumer.addVertex(data[at], data[at + 1], 0f).setUv(data[at + 2], data[at + 3]).setColor(colors[i]);
            else consumer.addVertex(data[at], data[at + 1], 0f).setColor(colors[i]);
        }
    }

    @Override
    public RenderPipeline pipeline() {
        return pipeline;
    }

    @Override
    public TextureSetup textureSetup() {
        return textures;
    }

    @Nullable
    @Override
    public ScreenRectangle scissorArea() {
        return scissor;
    }

    @Nullable
    @Override
    public ScreenRectangle bounds() {
        // An empty mesh reports no bounds.
        if (size == 0) return null;
        int x = (int) Math.floor(minX);
        int y = (int) Math.floor(minY);
        // Min is floored, max is ceiled, and 1 is added. For x from 10.2 to 20.5 this gives left
        // 10 and width 21 - 10 + 1 = 12.
        ScreenRectangle box = new ScreenRectangle(x, y, (int) Math.ceil(maxX) - x + 1, (int) Math.ceil(maxY) - y + 1);
        return scissor == null ? box : scissor.intersection(box);
    }
}

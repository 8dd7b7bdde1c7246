/*
 * Caches item icons as cells of one square render target, so each stack is rendered once and later
 * drawn as a tinted textured quad. Each frame starts with begin, which keeps or wipes the cell map
 * depending on the cell size, scale and global generation. Then cell is called per stack and
 * either returns a cell index, queuing new keys, or LIVE. When pending reports work, bake renders
 * the queued keys into the texture, and quad then draws any cell from texture. Foil,
 * custom-rendered, animated and overhanging models are recorded as LIVE and are never baked.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.rendering.UISurface;
import com.lowdragmc.lowdraglib2.utils.ColorUtils;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.GlStateManager.Viewport;
import com.mojang.blaze3d.platform.Lighting;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pellatec.embersquesting.platform.ClientHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL30;

/**
 * Render-target cache of item icons, baked once into grid cells and drawn back as tinted quads.
 */
public final class IconAtlas {
    /**
     * Sentinel cell index telling the caller to render the stack normally instead of from the
     * atlas.
     */
    static final int LIVE = -1;

    private static @Nullable IconAtlas current;
    /**
     * Bumped by invalidate; begin compares it with baked so that every atlas instance notices the
     * change on its next frame.
     */
    private static int generation;

    /**
     * Side length in pixels of the square target, from a system property but never above the GPU's
     * texture limit.
     */
    private final int size = Math.min(
        Integer.getInteger("embersquesting.iconAtlas", 2048),
        RenderSystem.maxSupportedTextureSize()
    );
    /**
     * Maps each key to its cell index or to LIVE; LIVE entries take no cell but still count toward
     * the growth limit in begin.
     */
    private final Map<Key, Integer> cells = new HashMap<>();
    private final List<Key> pending = new ArrayList<>();

    private @Nullable TextureTarget target;
    private int cell;
    private int columns;
    private int used;
    /**
     * Counts lookups that landed on a baked cell this frame, so a stack looked up twice counts
     * twice; used counts the cells allocated since the last reset.
     */
    private int touched;
    /**
     * The generation this atlas was laid out for.
     */
    private int baked;
    private float scale;
    private boolean dirty;
    private boolean full;

    private IconAtlas() {}

    /** Discard every baked icon, including an atlas that is not currently in use. */
    public static void invalidate() {
        generation++;
    }

    static IconAtlas get() {
        if (current == null) current = new IconAtlas();
        return current;
    }

    /** Free the atlas. The next {@link #get()} builds a new one. */
    static void release() {
        if (current != null && current.target != null) current.target.destroyBuffers();
        current = null;
    }

    /** Start a frame, starting over when the cell size, scale or generation changed or the map grew too large. */
    void begin(float scale, float pixels) {
        // One extra pixel per cell keeps neighbouring icons apart; for example 16.0 pixels gives
        // 17-pixel cells, and a 2048 target then holds 120 columns by 120 rows, or 14400 cells.
        int cell = (int) Math.ceil(pixels) + 1;
        if (cell == this.cell && scale == this.scale && baked == generation) {
            // With 120 columns the map is wiped once it holds more than 57600 keys, so keys from
            // old stacks cannot pile up forever.
            if (cells.size() > 4 * columns * columns) reset();
        } else {
            this.cell = cell;
            this.scale = scale;
            this.columns = size / cell;
            this.baked = generation;
            reset();
        }
        touched = 0;
    }

    /** Forget every baked cell and clear the texture before the next bake. */
    void reset() {
        cells.clear();
        pending.clear();
        used = 0;
        touched = 0;
        // Marks the colour buffer for clearing on the next bake, because the cells it still holds
        // no longer match the emptied map.
        dirty = true;
        full = false;
    }

    boolean full() {
        return full;
    }

    /** Whether some baked cells went unused this frame. */
    boolean stale() {
        return touched < used;
    }

    /** The cell holding the stack, queuing it for baking if needed, or {@link #LIVE} when it must be drawn live. */
    int cell(BakedModel model, ItemStack stack) {
        var key = new Key(model, stack);
        var known = cells.get(key);
        if (known != null) {
            // LIVE hits are not counted, since stale compares touched against baked cells only.
            if (known != LIVE) touched++;
            return known;
        }
        // These stacks cannot be baked into a still image, so they are remembered as LIVE and skip
        // these checks on later lookups.
        if (stack.hasFoil() || model.isCustomRenderer() || animated(model, stack) || overhangs(model, stack)) {
            cells.put(key, LIVE);
            return LIVE;
        }
        // Once all columns squared cells are in use, the stack is drawn live without being
        // recorded in the map, so every later lookup of it checks again until reset.
        if (used >= columns * columns) {
            full = true;
            return LIVE;
        }
        pending.add(key);
        cells.put(key, used);
        touched++;
        // The cell index is the running count, so cells fill row by row from index 0.
        return used++;
    }

    /** Whether any cells still wait to be rendered into the texture. */
    boolean pending() {
        return !pending.isEmpty();
    }

    int texture() {
        // Only valid after the first bake, which creates the target.
        return target.getColorTextureId();
    }

    /** Render the pending icons into the texture and leave the GUI back where it was. */
    void bake(GuiGraphics graphics, ItemRenderer items) {
        // Draws already batched for the screen are sent before the framebuffer is switched, so
        // they do not end up in the atlas.
        graphics.flush();
        // The framebuffer, viewport, scissor state, projection and vertex sorting are saved here
        // and restored in the finally block, so even a failed bake leaves the screen as it was.
        int frame = GlStateManager._getInteger(GL30.GL_FRAMEBUFFER_BINDING);
        int vx = Viewport.x(), vy = Viewport.y(), vw = Viewport.width(), vh = Viewport.height();
        boolean clipped = GL11.glIsEnabled(GL11.GL_SCISSOR_TEST);
        var projection = new Matrix4f(RenderSystem.getProjectionMatrix());
        var sorting = RenderSystem.getVertexSorting();
        var pose = graphics.pose();
        pose.pushPose();
        try {
            GlStateManager._disableScissorTest();
            if (target == null) {
                target = new TextureTarget(size, size, true, Minecraft.ON_OSX);
                target.setClearColor(0, 0, 0, 0);
            }
            if (dirty) {
                // The colour buffer is cleared only after a reset, so cells baked in earlier
                // frames survive; the depth buffer is cleared on every bake.
                target.clear(Minecraft.ON_OSX);
                dirty = false;
            }
            target.bindWrite(true);
            RenderSystem.clearDepth(1);
            RenderSystem.clear(GL11.GL_DEPTH_BUFFER_BIT, Minecraft.ON_OSX);
            double gui = UISurface.current().guiScale();
            // The projection spans the whole target in GUI units with y pointing down; for
            // example, a 2048 target at GUI scale 2 covers 1024 by 1024 units.
            float extent = (float) (size / gui);
            RenderSystem.setProjectionMatrix(
                new Matrix4f(projection).m00(2f / extent).m11(-2f / extent).m30(-1f).m31(1f), sorting);
            RenderSystem.setShaderColor(1, 1, 1, 1);
            RenderSystem.enableDepthTest();
            RenderSystem.depthMask(true);
            pose.setIdentity();
            // Flat items first under flat lighting, then block-lit items under 3D lighting.
            for (boolean flat = true; ; flat = false) {
                if (flat) Lighting.setupForFlatItems();
                for (var key : pending) {
                    // The first pass renders only models without block lighting, the second only
                    // those with it.
                    if (key.model.usesBlockLight() == flat) continue;
                    render(graphics, items, pose, key, gui);
                }
                // Flushing after each pass draws that batch under its own lighting before the
                // lighting changes.
                graphics.flush();
                if (flat) Lighting.setupFor3DItems();
                if (!flat) break;
            }
            // Reached only if both passes finish; after an exception the keys stay queued for the
            // next bake.
            pending.clear();
        } finally {
            pose.popPose();
            RenderSystem.setProjectionMatrix(projection, sorting);
            GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, frame);
            GlStateManager._viewport(vx, vy, vw, vh);
            if (clipped) GlStateManager._enableScissorTest();
        }
    }

    private void render(GuiGraphics graphics, ItemRenderer items, PoseStack pose, Key key, double gui) {
        int index = cells.get(key);
        pose.pushPose();
        // The cell's column and row are turned into pixels and then into GUI units; for example,
        // index 121 with 120 columns and 17-pixel cells starts at pixel (17, 17).
        pose.translate((index % columns * cell) / gui, (index / columns * cell) / gui, 32);
        pose.scale(scale, scale, 1);
        // Centres a 16-unit icon in the cell and flips y, so the model's up points up the screen.
        pose.translate(8, 8, 150);
        pose.scale(16, -16, 16);
        items.render(
            key.stack,
            ItemDisplayContext.GUI,
            false,
            pose,
            graphics.bufferSource(),
            LightTexture.FULL_BRIGHT,
            OverlayTexture.NO_OVERLAY,
            key.model
        );
        pose.popPose();
    }

    /** A tinted quad showing the given cell at the given pixel position. */
    void quad(VertexConsumer buffer, Matrix4f matrix, int index, int px, int py, double gui, int tint) {
        // The screen position and the cell size come in pixels and are divided by the GUI scale,
        // matching the units of the given matrix.
        float x0 = (float) (px / gui), y0 = (float) (py / gui);
        float x1 = (float) ((px + cell) / gui), y1 = (float) ((py + cell) / gui);
        float u0 = (float) (index % columns * cell) / size;
        // V is measured from the bottom of the texture, while rows were baked from the top, so row
        // offsets are subtracted from 1.
        float v0 = 1f - (float) (index / columns * cell) / size;
        float u1 = u0 + (float) cell / size, v1 = v0 - (float) cell / size;
        // Premultiplied alpha.
        float a = ColorUtils.alpha(tint);
        // For example, a white tint at half alpha gives a colour of 0.5 on every channel and an
        // alpha of 0.5.
        float r = ColorUtils.red(tint) * a, g = ColorUtils.green(tint) * a, b = ColorUtils.blue(tint) * a;
        buffer.addVertex(matrix, x0, y0, 32).setUv(u0, v0).setColor(r, g, b, a);
        buffer.addVertex(matrix, x0, y1, 32).setUv(u0, v1).setColor(r, g, b, a);
        buffer.addVertex(matrix, x1, y1, 32).setUv(u1, v1).setColor(r, g, b, a);
        buffer.addVertex(matrix, x1, y0, 32).setUv(u1, v0).setColor(r, g, b, a);
    }

    /** Whether any vertex of the GUI-transformed model falls outside its unit square. */
    private static boolean overhangs(BakedModel model, ItemStack stack) {
        var probe = new PoseStack();
        var baked = ClientHelper.getInstance().transformItem(model, ItemDisplayContext.GUI, probe);
        probe.translate(-0.5f, -0.5f, -0.5f);
        var matrix = probe.last().pose();
        var at = new Vector3f();
        // A fixed seed makes the model return the same quads on every check.
        var random = RandomSource.create(42L);
        for (var pass : ClientHelper.getInstance().itemPasses(baked, stack)) {
            // One step past the last direction stands for null, which asks for the quads that are
            // not tied to a face.
            for (int d = 0; d <= Direction.values().length; d++) {
                var direction = d < Direction.values().length ? Direction.values()[d] : null;
                for (var quad : pass.getQuads(null, direction, random)) {
                    var vertices = quad.getVertices();
                    for (int i = 0; i < 4; i++) {
                        // Each vertex takes a quarter of the packed array, and its first three
                        // ints are the raw bits of its x, y and z floats.
                        int o = i * vertices.length / 4;
                        matrix.transformPosition(
                            Float.intBitsToFloat(vertices[o]),
                            Float.intBitsToFloat(vertices[o + 1]),
                            Float.intBitsToFloat(vertices[o + 2]),
                            at
                        );
                        if (Math.abs(at.x) > 0.5001f || Math.abs(at.y) > 0.5001f) return true;
                    }
                }
            }
        }
        return false;
    }

    /** Whether any quad of the model, in any of its passes, counts as animated. */
    private static boolean animated(BakedModel model, ItemStack stack) {
        // Every face and then the unculled quads are checked in each pass, stopping at the first
        // animated quad.
        var random = RandomSource.create(42);
        for (var pass : ClientHelper.getInstance().itemPasses(model, stack)) {
            for (var face : Direction.values()) {
                if (animated(pass.getQuads(null, face, random))) return true;
            }
            if (animated(pass.getQuads(null, null, random))) return true;
        }
        return false;
    }

    /** Whether any quad lacks a sprite or uses one with more than one frame. */
    static boolean animated(List<BakedQuad> quads) {
        for (var quad : quads) {
            // A missing sprite is treated like an animated one, so its model is drawn live.
            if (quad.getSprite() == null || quad.getSprite().contents().getUniqueFrames().count() > 1) {
                return true;
            }
        }
        return false;
    }

    /**
     * A map key that matches the model by identity and the stack by item and components, ignoring
     * count, so stacks that differ only in size share a cell.
     */
    private static final class Key {
        final BakedModel model;
        final ItemStack stack;

        Key(BakedModel model, ItemStack stack) {
            this.model = model;
            this.stack = stack;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Key other
                && (model == other.model && ItemStack.isSameItemSameComponents(stack, other.stack));
        }

        @Override
        public int hashCode() {
            return System.identityHashCode(model) * 31 + ItemStack.hashItemAndComponents(stack);
        }
    }
}

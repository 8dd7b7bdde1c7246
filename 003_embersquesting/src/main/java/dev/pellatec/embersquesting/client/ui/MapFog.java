/*
 * Draws a tiled fog texture over a rectangle of the quest map, fading it out around every quest
 * whose state is neither null nor LOCKED. Opacity is stored per corner of a grid of CELL-sized
 * squares and interpolated across each quad. Each frame drawBackgroundAdditional first decides
 * whether to rebuild that grid through clear, using the shared QuestNode.changes counter, a BitSet
 * of open nodes and the grid size. It then asks visible which cells lie under the scissor, and
 * emits those cells as textured quads into one Mesh that it hands to the GUI context.
 */
package dev.pellatec.embersquesting.client.ui;

import com.lowdragmc.lowdraglib2.gui.ui.UIElement;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.IGUIContext;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;

import dev.pellatec.embersquesting.progress.QuestState;
import dev.vfyjxf.taffy.style.TaffyPosition;

import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.navigation.ScreenRectangle;
import net.minecraft.client.gui.render.TextureSetup;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2f;
import org.joml.Vector2f;

/**
 * Fog overlay over the quest map: locked quests leave it in place, unlocked ones clear it
 * around their centers. Only the grid cells inside the visible scissor are drawn.
 */
final class MapFog extends UIElement {

    /**
     * Edge of one grid cell in canvas units. A 100 by 40 area gives ceil(6.25) = 7 columns and
     * ceil(2.5) = 3 rows, and so 8 by 4 corner samples.
     */
    private static final float CELL = 16f;
    /** Tile size of the pattern, in canvas units. */
    private static final float TILE = 128f;
    /** Fog opacity at full strength. */
    private static final float DENSITY = 0.9f;
    /** Clearance radius: fully clear within this many px of a quest center. */
    private static final float CLEAR = 40f;
    /** Soft edge width beyond the clearance radius. */
    private static final float SOFT = 56f;

    /**
     * The list index of a node is also its bit in open and its position in the loop in clear.
     */
    private final List<QuestNode> nodes;
    private final Identifier texture;
    private final Matrix3x2f inverse = new Matrix3x2f();
    private final Vector2f corner = new Vector2f();
    private final Vector2f point = new Vector2f();

    /** {@link QuestNode#changes} of the last check; node states are read again only when it moves or the grid resizes. */
    private long seen = -1;
    /**
     * Bit i is set when node i is neither null-state nor LOCKED. Comparing whole sets tells
     * whether any hole has to change.
     */
    private BitSet open = new BitSet();
    /**
     * Corner opacities in row-major order, with a row stride of columns + 1. The array stays empty
     * until the first build, and that empty state forces the build.
     */
    private float[] alpha = new float[0];
    /**
     * Grid size that alpha was built for. The index arithmetic in at and clear depends on it.
     */
    private int columns;
    private int rows;

    MapFog(Collection<QuestNode> nodes, Identifier texture, float left, float top, float width, float height) {
        this.nodes = List.copyOf(nodes);
        this.texture = texture;
        layout(l -> {
            l.positionType(TaffyPosition.ABSOLUTE);
            l.left(left);
            l.top(top);
            l.width(width);
            l.height(height);
        });
        // The fog takes no hit tests, so it does not intercept pointer input over the map.
        setAllowHitTest(false);
    }

    @Override
    public void drawBackgroundAdditional(IGUIContext context) {
        // Only a GUIContext gives the pose and scissor and accepts extra render elements. In any
        // other context nothing is drawn.
        if (!(context instanceof GUIContext g)) return;
        float x = getPositionX();
        float y = getPositionY();
        int cols = (int) Math.ceil(getSizeWidth() / CELL);
        int rowCount = (int) Math.ceil(getSizeHeight() / CELL);
        if (cols <= 0 || rowCount <= 0) return;

        // This is the cheap gate. Node states are read again only when the counter has moved or
        // the cell count has changed.
        if (seen != QuestNode.changes || cols != columns || rowCount != rows) {
            seen = QuestNode.changes;
            BitSet now = new BitSet(nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                QuestState state = nodes.get(i).state();
                now.set(i, state != null && state != QuestState.LOCKED);
            }
            // A counter change that leaves the same set of open quests keeps the old alpha grid.
            if (!now.equals(open) || cols != columns || rowCount != rows || alpha.length == 0) {
                open = now;
                columns = cols;
                rows = rowCount;
                clear(x, y);
            }
        }

        Matrix3x2f pose = g.pose.pose;
        int[] span = visible(g, x, y);
        // A repeat sampler lets UVs past 1 wrap the pattern, and nearest filtering keeps its
        // pixels sharp.
        AbstractTexture fog = Minecraft.getInstance().getTextureManager().getTexture(texture);
        TextureSetup setup = TextureSetup.singleTexture(fog.getTextureView(),
                RenderSystem.getSamplerCache().getRepeat(FilterMode.NEAREST));
        // The mesh carries the current scissor, so cells that lie partly outside it are clipped
        // when drawn.
        Mesh mesh = new Mesh(RenderPipelines.GUI_TEXTURED, setup, g.peekScissor(), true);
        for (int row = span[1]; row < span[3]; row++) {
            for (int col = span[0]; col < span[2]; col++) {
                // Corners emitted in TL, BL, BR, TR order.
                float a = at(col, row);
                float b = at(col + 1, row);
                float c = at(col + 1, row + 1);
                float d = at(col, row + 1);
                // Opacities are never negative, so a zero sum means all four corners are clear and
                // the quad would draw nothing.
                if (a + b + c + d == 0) continue;
                float x0 = x + col * CELL;
                float y0 = y + row * CELL;
                // The last column and row stop at the element edge. With a width of 100, the last
                // cell spans 96 to 100 instead of 96 to 112.
                float x1 = Math.min(x0 + CELL, x + getSizeWidth());
                float y1 = Math.min(y0 + CELL, y + getSizeHeight());
                vertex(mesh, pose, x0, y0, a);
                vertex(mesh, pose, x0, y1, d);
                vertex(mesh, pose, x1, y1, c);
                vertex(mesh, pose, x1, y0, b);
            }
        }
        if (!mesh.isEmpty()) g.addGuiElement(mesh);
    }

    /** Grid span covered by the current scissor, mapped back through the pose. */
    private int[] visible(GUIContext g, float x, float y) {
        // With no scissor, the whole grid counts as visible.
        ScreenRectangle clip = g.peekScissor();
        if (clip == null) return new int[] {0, 0, columns, rows};
        // The pose inverse maps the screen scissor corners into local space. Min and max are taken
        // because the transform may swap which corner is smaller.
        inverse.set(g.pose.pose).invert();
        inverse.transformPosition(corner.set(clip.left(), clip.top()));
        float minX = corner.x;
        float minY = corner.y;
        inverse.transformPosition(corner.set(clip.right(), clip.bottom()));
        float maxX = corner.x;
        float maxY = corner.y;
        // Floor and ceil widen the span to whole cells. For x = 0 and a local scissor of 20 to 70,
        // this gives columns 1 up to 5 (exclusive), which covers 16 to 80.
        return new int[] {
                Math.clamp((int) Math.floor((Math.min(minX, maxX) - x) / CELL), 0, columns),
                Math.clamp((int) Math.floor((Math.min(minY, maxY) - y) / CELL), 0, rows),
                Math.clamp((int) Math.ceil((Math.max(minX, maxX) - x) / CELL), 0, columns),
                Math.clamp((int) Math.ceil((Math.max(minY, maxY) - y) / CELL), 0, rows)
        };
    }

    /** Carve the clearance holes of unlocked quests out of a fully fogged grid. */
    private void clear(float x, float y) {
        // Each rebuild starts from full density everywhere.
        alpha = new float[(columns + 1) * (rows + 1)];
        Arrays.fill(alpha, DENSITY);
        // Corners farther than this many cells from a center are at full fog anyway. Here that is
        // ceil(96 / 16) = 6.
        int reach = (int) Math.ceil((CLEAR + SOFT) / CELL);
        for (int i = open.nextSetBit(0); i >= 0; i = open.nextSetBit(i + 1)) {
            QuestNode node = nodes.get(i);
            float px = node.getPositionX() + node.getSizeWidth() / 2;
            float py = node.getPositionY() + node.getSizeHeight() / 2;
            // The center is snapped to its nearest corner, and the loop covers reach corners to
            // each side. The bounds use <= because there are columns + 1 and rows + 1 corners.
            int cx = Math.round((px - x) / CELL);
            int cy = Math.round((py - y) / CELL);
            for (int row = Math.max(0, cy - reach); row <= Math.min(rows, cy + reach); row++) {
                for (int col = Math.max(0, cx - reach); col <= Math.min(columns, cx + reach); col++) {
                    float dx = x + col * CELL - px;
                    float dy = y + row * CELL - py;
                    // A distance of 68 gives t = (68 - 40) / 56 = 0.5. Smoothstep maps that to
                    // 0.5, so the alpha is 0.45. Taking the minimum makes overlapping holes keep
                    // the clearer value.
                    float t = Math.clamp(((float) Math.sqrt(dx * dx + dy * dy) - CLEAR) / SOFT, 0f, 1f);
                    int k = row * (columns + 1) + col;
                    // Smoothstep from clear at CLEAR to full fog at CLEAR + SOFT.
                    alpha[k] = Math.min(alpha[k], t * t * (3f - 2f * t) * DENSITY);
                }
            }
        }
    }

    private float at(int col, int row) {
        // col may equal columns and row may equal rows, because these index corners, not cells.
        return alpha[row * (columns + 1) + col];
    }

    private void vertex(Mesh mesh, Matrix3x2f pose, float x, float y, float alpha) {
        // The position is transformed to screen space, and the colour is white with an alpha byte.
        // For example, 0.9 × 255 = 229.5, which rounds to 230.
        pose.transformPosition(point.set(x, y));
        // Local-space UVs: the wrap follows content, not the screen.
        mesh.vertex(point.x, point.y, x / TILE, y / TILE, Math.round(alpha * 255) << 24 | 0xFFFFFF);
    }
}

package dev.pellatec.embersquesting.client.content.outline;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;

/**
 * One element outline: a cuboid drawn around the slot's box, optionally with a face tint, fading
 * in and out via {@link #alpha} so it doesn't pop. {@link Outliner#show} fades it out after a ttl;
 * {@link Outliner#chase} ({@code ttl < 0}) holds until removed.
 */
public final class Outline {
    /**
     * Fade lengths in ticks: alpha climbs over FADE_IN ticks after creation and falls over
     * FADE_OUT ticks once fading starts.
     */
    static final int FADE_IN = 4, FADE_OUT = 8;
    private static final float INFLATE = 0.0078125f;

    AABB prev, box, target;
    /**
     * A ttl of 0 or less never counts down in tick, so show with ttl 0 holds like chase until
     * remove.
     */
    int ttl = -1; // <0 = held until removal, >= 0 = countdown to fade
    /**
     * fade is -1 while not fading; once at FADE_OUT or more the outline is dead and dropped.
     */
    int age, fade = -1;

    private int color = Outliner.WHITE;
    private float lineWidth = 0.03125f;
    private float faces;
    private float opacity = 1f;

    Outline(AABB box) {
        prev = this.target = this.box = box;
    }

    public Outline colored(int rgb) { color = rgb; return this; }

    public Outline lineWidth(float w) { lineWidth = w; return this; }

    public Outline faces(float alpha) { faces = alpha; return this; }

    public Outline opacity(float alpha) { opacity = alpha; return this; }

    public AABB box(float pt) {
        return lerp(prev, box, pt);
    }

    /** Appear/disappear progress: the lower of the fade-in and the fade-out. */
    public float alpha(float pt) {
        // Adding the partial tick keeps the fade smooth between ticks; with age 2 and pt 0.5 this
        // gives 2.5 / 4 = 0.625.
        float in = Math.min(1, (age + pt) / FADE_IN);
        if (fade < 0) return in;
        // Fade-out is 1 - (fade + pt) / 8, so fade 4 at pt 0 gives 0.5; taking the minimum stops a
        // half-faded-in outline from brightening as it dies.
        return Math.min(in, Math.max(0, 1 - (fade + pt) / FADE_OUT));
    }

    void keep(int ttl) {
        this.ttl = ttl;
        // Not fading: only the ttl changes and age keeps running.
        if (fade < 0) return;
        // Re-shown while dying: resume a fade-in from the visibility already on screen so the
        // re-appearance doesn't jump.
        age = Math.round(alpha(0) * FADE_IN);
        fade = -1;
    }

    void fadeOut() {
        if (fade < 0) fade = 0;
    }

    boolean dead() {
        return fade >= FADE_OUT;
    }

    void tick() {
        age++;
        if (fade >= 0) fade++;
        else if (ttl >= 0 && --ttl <= 0) fade = 0;
        prev = box;
        // Each tick halves the gap to target, so a chased box eases in rather than jumping.
        box = lerp(box, target, 0.5f);
    }

    void render(PoseStack.Pose pose, VertexConsumer consumer, float pt) {
        float alpha = alpha(pt) * opacity;
        // Alpha is scaled to a byte; below 1/255 nothing is drawn.
        int a = (int) (alpha * 255);
        if (a <= 0) return;
        // The slight growth keeps the outline off the surfaces of a box that matches a block
        // exactly.
        AABB b = box(pt).inflate(INFLATE);
        float x1 = (float) b.minX, y1 = (float) b.minY, z1 = (float) b.minZ;
        float x2 = (float) b.maxX, y2 = (float) b.maxY, z2 = (float) b.maxZ;
        int rgb = color & 0xFFFFFF;

        // The face tint follows the same fade as the edges.
        int fa = (int) (faces * alpha * 255);
        if (fa > 0) cuboid(pose, consumer, x1, y1, z1, x2, y2, z2, (fa << 24) | rgb);

        // A line width of zero or less draws only the tinted faces.
        if (lineWidth <= 0) return;
        int c = (a << 24) | rgb;
        float h = lineWidth / 2;
        float[] x = {x1, x2}, y = {y1, y2}, z = {z1, z2};
        // `h` is half the thickness, so each edge bar is centered on its box edge.
        // One thin cuboid per edge of the box, one per axis running along it.
        for (int i = 0; i < 4; i++) {
            // p and q walk the four corners (0,0), (1,0), (0,1), (1,1) across the two axes the
            // edge does not run along, giving 12 edge bars.
            int p = i & 1, q = i >> 1;
            cuboid(pose, consumer, x1 - h, y[p] - h, z[q] - h, x2 + h, y[p] + h, z[q] + h, c);
            cuboid(pose, consumer, x[p] - h, y1 - h, z[q] - h, x[p] + h, y2 + h, z[q] + h, c);
            cuboid(pose, consumer, x[p] - h, y[q] - h, z1 - h, x[p] + h, y[q] + h, z2 + h, c);
        }
    }

    /** The six quads of an axis-aligned cuboid. */
    private static void cuboid(PoseStack.Pose pose, VertexConsumer consumer, float x1, float y1, float z1, float x2,
            float y2, float z2, int c) {
        vertex(pose, consumer, x1, y1, z2, c);
        vertex(pose, consumer, x1, y1, z1, c);
        vertex(pose, consumer, x2, y1, z1, c);
        vertex(pose, consumer, x2, y1, z2, c);
        vertex(pose, consumer, x1, y2, z1, c);
        vertex(pose, consumer, x1, y2, z2, c);
        vertex(pose, consumer, x2, y2, z2, c);
        vertex(pose, consumer, x2, y2, z1, c);
        vertex(pose, consumer, x2, y2, z1, c);
        vertex(pose, consumer, x2, y1, z1, c);
        vertex(pose, consumer, x1, y1, z1, c);
        vertex(pose, consumer, x1, y2, z1, c);
        vertex(pose, consumer, x1, y2, z2, c);
        vertex(pose, consumer, x1, y1, z2, c);
        vertex(pose, consumer, x2, y1, z2, c);
        vertex(pose, consumer, x2, y2, z2, c);
        vertex(pose, consumer, x1, y2, z1, c);
        vertex(pose, consumer, x1, y1, z1, c);
        vertex(pose, consumer, x1, y1, z2, c);
        vertex(pose, consumer, x1, y2, z2, c);
        vertex(pose, consumer, x2, y2, z2, c);
        vertex(pose, consumer, x2, y1, z2, c);
        vertex(pose, consumer, x2, y1, z1, c);
        vertex(pose, consumer, x2, y2, z1, c);
    }

    private static void vertex(PoseStack.Pose pose, VertexConsumer consumer, float x, float y, float z, int c) {
        // The color is packed as 0xAARRGGBB, so alpha is taken with an unsigned shift.
        consumer.addVertex(pose, x, y, z).setColor((c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, c >>> 24);
    }

    private static AABB lerp(AABB a, AABB b, float t) {
        return new AABB(
                Mth.lerp(t, a.minX, b.minX), Mth.lerp(t, a.minY, b.minY), Mth.lerp(t, a.minZ, b.minZ),
                Mth.lerp(t, a.maxX, b.maxX), Mth.lerp(t, a.maxY, b.maxY), Mth.lerp(t, a.maxZ, b.maxZ));
    }
}

package dev.pellatec.embersquesting.client.content.outline;

import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.world.phys.AABB;

/**
 * The world debug-drawer: boxes in {@link Outline}s keyed by a slot name. Callers decide when to
 * reshow or remove a slot; {@link #prune} drops slots by name.
 */
public final class Outliner {
    public static final int WHITE = 0xEEEEEE;
    public static final int GREEN = 0x8CBA51;
    public static final int RED = 0xFF5D6C;
    public static final int BLUE = 0x5F6CAF;

    private final Map<String, Outline> outlines = new LinkedHashMap<>();

    /** Show {@code box} in {@code slot} for {@code ttl} ticks, then fade out. */
    public Outline show(String slot, AABB box, int ttl) {
        // A new slot starts on box; an existing one keeps its fade state, which keep then clears.
        var outline = outlines.computeIfAbsent(slot, k -> new Outline(box));
        outline.keep(ttl);
        // Reshow is not a move: kill the inherited lerp, so the slot doesn't slide across the
        // world from wherever it last sat.
        outline.target = outline.box = outline.prev = box;
        return outline;
    }

    /** Hold {@code slot}'s outline at {@code box} until removed. */
    public Outline chase(String slot, AABB box) {
        var outline = outlines.computeIfAbsent(slot, k -> new Outline(box));
        // A chase cancels any running countdown or fade on the slot.
        outline.keep(-1);
        outline.target = box; // the box lerps toward the new target over the next ticks
        return outline;
    }

    /** Start fading out {@code slot}'s outline. */
    public void remove(String slot) {
        var outline = outlines.get(slot);
        if (outline != null) outline.fadeOut();
    }

    public void clear() {
        outlines.clear();
    }

    /** Immediately drop every outline whose slot matches {@code drop}. */
    public void prune(Predicate<String> drop) {
        // Unlike remove, this does no fade-out.
        outlines.keySet().removeIf(drop);
    }

    public void tick() {
        // Tick all first, then drop those that have finished fading.
        outlines.values().forEach(Outline::tick);
        outlines.values().removeIf(Outline::dead);
    }

    public void render(PoseStack pose, float pt) {
        // Skips setting up the immediate draw when there is nothing to draw.
        if (outlines.isEmpty()) return;
        RenderUtils.drawImmediate(RenderTypes.debugQuads(), consumer -> render(pose, consumer, pt));
    }

    public void render(PoseStack pose, VertexConsumer consumer, float pt) {
        // All outlines share the current pose, so their boxes are in the caller's coordinate
        // space.
        for (var outline : outlines.values()) outline.render(pose.last(), consumer, pt);
    }
}

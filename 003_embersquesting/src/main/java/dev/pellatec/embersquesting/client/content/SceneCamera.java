/*
 * Moves a camera from one pose to another over a fixed number of ticks. Each next() advances the
 * counter and returns the eased pose, done() reports when the counter reaches the duration, and
 * at() samples any tick without advancing.
 */
package dev.pellatec.embersquesting.client.content;

import dev.pellatec.embersquesting.scene.Ease;
import dev.pellatec.embersquesting.scene.Easing;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public final class SceneCamera {
    private final Pose from;
    private final Pose to;
    private final int ticks;
    private final Ease ease;
    private int tick;

    /** A camera orientation and zoom around a center point. */
    public record Pose(float yaw, float pitch, float zoom, Vec3 center) {}

    public SceneCamera(Pose from, Pose to, int ticks) {
        this(from, to, ticks, Ease.of(Easing.SMOOTHSTEP));
    }

    public SceneCamera(Pose from, Pose to, int ticks, Ease ease) {
        this.from = from;
        this.to = to;
        // A zero or negative duration becomes 1, so at() never divides by zero and next() finishes
        // in one call.
        this.ticks = Math.max(1, ticks);
        this.ease = ease;
    }

    public boolean done() {
        return tick >= ticks;
    }

    /** Advances one tick and returns the new pose. */
    public Pose next() {
        return at(++tick);
    }

    public Pose at(int tick) {
        float t = ease.apply(tick / (float) ticks);
        // Yaw turns the short way round: from 350 to 10 it adds 20 degrees rather than subtracting
        // 340.
        return new Pose(
                from.yaw + Mth.wrapDegrees(to.yaw - from.yaw) * t,
                Mth.lerp(t, from.pitch, to.pitch),
            Mth.lerp(t, from.zoom, to.zoom),
                from.center.lerp(to.center, t));
    }
}

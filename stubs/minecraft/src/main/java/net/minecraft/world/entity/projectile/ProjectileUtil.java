// Stand-in for Minecraft's ProjectileUtil: the first entity a line passes through.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

import java.util.function.Predicate;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** The entity in the box, other than the shooter, nearest the start whose bounds the segment crosses. */
    public static @Nullable EntityHitResult getEntityHitResult(Entity shooter, Vec3 from, Vec3 to, AABB box,
                                                               Predicate<Entity> filter, double maxDistanceSqr) {
        EntityHitResult best = null;
        double bestSqr = maxDistanceSqr;
        for (Entity e : shooter.level().getEntities(shooter, box, filter)) {
            // Bounds are not grown by the entity's pick radius here, unlike Minecraft.
            Vec3 hit = clip(e.getBoundingBox(), from, to);
            if (hit != null && from.distanceToSqr(hit) < bestSqr) {
                best = new EntityHitResult(e, hit);
                bestSqr = from.distanceToSqr(hit);
            }
        }
        return best;
    }

    /** Where the segment enters the box (slab method), or null. */
    private static @Nullable Vec3 clip(AABB box, Vec3 from, Vec3 to) {
        double[] lo = {box.minX, box.minY, box.minZ}, hi = {box.maxX, box.maxY, box.maxZ};
        double[] p = {from.x, from.y, from.z}, d = {to.x - from.x, to.y - from.y, to.z - from.z};
        double tMin = 0, tMax = 1;
        for (int i = 0; i < 3; i++) {
            if (Math.abs(d[i]) < 1e-9) {
                if (p[i] < lo[i] || p[i] > hi[i]) return null;
                continue;
            }
            double a = (lo[i] - p[i]) / d[i], b = (hi[i] - p[i]) / d[i];
            tMin = Math.max(tMin, Math.min(a, b));
            tMax = Math.min(tMax, Math.max(a, b));
            if (tMin > tMax) return null;
        }
        return from.lerp(to, tMin);
    }
}

// Stand-in for LDLib2's Ray: only the members this mod calls.
package com.lowdragmc.lowdraglib2.math;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jetbrains.annotations.Nullable;
import org.joml.Vector3f;

/** A segment from a start point along a unit direction for a length. */
public record Ray(Vector3f startPos, Vector3f direction, float length) {
    public static Ray create(Vector3f start, Vector3f direction, float length) {
        return new Ray(new Vector3f(start), new Vector3f(direction).normalize(), length);
    }

    public Vector3f getDirection() {
        return direction;
    }

    public Vector3f endPos() {
        return new Vector3f(direction).mul(length).add(startPos);
    }

    /** The first hit of the segment on the shape's bounding box (slab test), or null when it misses. */
    @Nullable
    public BlockHitResult clip(VoxelShape shape) {
        if (shape.isEmpty()) return null;
        float near = 0, far = length;
        Direction face = Direction.UP;
        for (Direction.Axis axis : Direction.Axis.values()) {
            float origin = startPos.get(axis.ordinal()), d = direction.get(axis.ordinal());
            float min = (float) shape.min(axis), max = (float) shape.max(axis);
            if (Math.abs(d) < 1e-7f) {
                if (origin < min || origin > max) return null;
                continue;
            }
            float t1 = (min - origin) / d, t2 = (max - origin) / d;
            if (t1 > t2) {
                float t = t1;
                t1 = t2;
                t2 = t;
            }
            if (t1 > near) {
                near = t1;
                // The face hit is the one the ray enters through, facing against its direction.
                face = switch (axis) {
                    case X -> d > 0 ? Direction.WEST : Direction.EAST;
                    case Y -> d > 0 ? Direction.DOWN : Direction.UP;
                    case Z -> d > 0 ? Direction.NORTH : Direction.SOUTH;
                };
            }
            far = Math.min(far, t2);
            if (near > far) return null;
        }
        Vector3f hit = new Vector3f(direction).mul(near).add(startPos);
        return new BlockHitResult(new Vec3(hit.x, hit.y, hit.z), face, BlockPos.containing(hit.x, hit.y, hit.z), near == 0);
    }
}

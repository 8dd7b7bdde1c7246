// Stand-in for Minecraft's VoxelShape: here a union of boxes, enough for bounds and edge walks.
package net.minecraft.world.phys.shapes;

import net.minecraft.world.phys.AABB;

import java.util.List;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) { this.boxes = boxes; }

    public boolean isEmpty() { return boxes.isEmpty(); }
    /**
     * On an empty shape min and max give 0 here; Minecraft gives infinities.
     */
    public double max(net.minecraft.core.Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.choose(b.maxX, b.maxY, b.maxZ)).max().orElse(0);
    }
    public double min(net.minecraft.core.Direction.Axis axis) {
        return boxes.stream().mapToDouble(b -> axis.choose(b.minX, b.minY, b.minZ)).min().orElse(0);
    }

    /** Calls back once per box edge, twelve per box. */
    public void forAllEdges(Shapes.DoubleLineConsumer out) {
        for (AABB b : boxes) {
            double[] xs = {b.minX, b.maxX}, ys = {b.minY, b.maxY}, zs = {b.minZ, b.maxZ};
            for (double y : ys) for (double z : zs) out.consume(b.minX, y, z, b.maxX, y, z);
            for (double x : xs) for (double z : zs) out.consume(x, b.minY, z, x, b.maxY, z);
            for (double x : xs) for (double y : ys) out.consume(x, y, b.minZ, x, y, b.maxZ);
        }
    }
}

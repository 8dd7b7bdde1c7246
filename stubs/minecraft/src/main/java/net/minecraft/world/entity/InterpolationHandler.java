// Stand-in for Minecraft's InterpolationHandler: where an entity is being moved to, over how many ticks.
package net.minecraft.world.entity;

import net.minecraft.world.phys.Vec3;

public class InterpolationHandler {
    private Vec3 position = Vec3.ZERO;
    private float yRot, xRot;
    private int length = 3;

    public Vec3 position() { return position; }
    public void setInterpolationLength(int length) { this.length = length; }
    public void interpolateTo(Vec3 position, float yRot, float xRot) {
        this.position = position;
        this.yRot = yRot;
        this.xRot = xRot;
    }
}

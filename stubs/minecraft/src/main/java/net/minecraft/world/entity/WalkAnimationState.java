// Stand-in for Minecraft's WalkAnimationState: how fast and how far the legs swing.
package net.minecraft.world.entity;

public class WalkAnimationState {
    private float speedOld, speed, position;

    public void update(float target, float factor, float scale) {
        speedOld = speed;
        speed += (target - speed) * factor;
        position += speed * scale;
    }
    public float speed() { return speed; }
    public float position() { return position; }
}

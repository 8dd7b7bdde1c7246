// Stand-in for Minecraft's AnimationState: when a keyframe animation started.
package net.minecraft.world.entity;

public class AnimationState {
    private int startTick = -1;

    public void start(int tick) { startTick = tick; }
    public void stop() { startTick = -1; }
}

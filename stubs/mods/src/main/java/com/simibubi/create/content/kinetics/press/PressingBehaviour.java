// Stand-in for Create's PressingBehaviour: the stroke of a press head, counted in ticks.
package com.simibubi.create.content.kinetics.press;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public class PressingBehaviour {
    public boolean running;
    public boolean finished;
    public int runningTicks;
    public int prevRunningTicks;
    public Mode mode = Mode.WORLD;

    /** Starts a stroke from the top. */
    public void start(Mode mode) {
        this.mode = mode;
        running = true;
        finished = false;
        runningTicks = 0;
        prevRunningTicks = 0;
    }

    // Particles are drawn by the game's renderer, which is not here.
    public void makePressingParticleEffect(Vec3 pos, ItemStack stack) {
    }

    /** What the press works on. */
    public enum Mode {
        WORLD, BELT, BASIN
    }
}

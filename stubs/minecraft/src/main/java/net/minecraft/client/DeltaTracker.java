// Stand-in for Minecraft's DeltaTracker: how far the frame is between two ticks.
package net.minecraft.client;

public interface DeltaTracker {
    /** The stand-in renders on tick boundaries, so the partial tick is always 0. */
    DeltaTracker ZERO = ignoreFrozen -> 0f;

    float getGameTimeDeltaPartialTick(boolean ignoreFrozen);
}

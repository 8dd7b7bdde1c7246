// Stand-in for Minecraft's SuspendedTownParticle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class SuspendedTownParticle extends Particle {
    /**
     * Keeps only the position; Minecraft's version also sets colour, drift and lifetime.
     */
    public SuspendedTownParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

// Stand-in for Minecraft's Particle: a client-side effect in a level.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public abstract class Particle {
    protected final ClientLevel level;
    protected double x, y, z;

    protected Particle(ClientLevel level, double x, double y, double z) {
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Packed block and sky light at the particle. */
    protected int getLightCoords(float partialTick) { return 15728880; }
}

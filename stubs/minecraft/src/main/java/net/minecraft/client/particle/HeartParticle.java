// Stand-in for Minecraft's HeartParticle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class HeartParticle extends Particle {
    /**
     * Keeps only the position; Minecraft's heart also rises and has a lifetime.
     */
    public HeartParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

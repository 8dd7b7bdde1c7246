// Stand-in for Minecraft's NoteParticle.
package net.minecraft.client.particle;

import net.minecraft.client.multiplayer.ClientLevel;

public class NoteParticle extends Particle {
    /**
     * Keeps only the position; Minecraft's note also sets colour and lifetime.
     */
    public NoteParticle(ClientLevel level, double x, double y, double z) {
        super(level, x, y, z);
    }
}

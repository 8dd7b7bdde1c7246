// Stand-in for Minecraft's ParticleOptions: a particle to spawn, with its parameters.
package net.minecraft.core.particles;

public interface ParticleOptions {
}

// Stand-in for Minecraft's SimpleParticleType: a particle kind without parameters, its own options.
package net.minecraft.core.particles;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
}

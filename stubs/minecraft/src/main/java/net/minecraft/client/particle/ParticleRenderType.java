// Stand-in for Minecraft's ParticleRenderType: a group of particles drawn together.
package net.minecraft.client.particle;

public record ParticleRenderType(String name) {
}

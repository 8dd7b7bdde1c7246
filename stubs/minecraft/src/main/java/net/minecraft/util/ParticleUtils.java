// Stand-in for Minecraft's ParticleUtils: scattering particles through a block space.
package net.minecraft.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.level.Level;

public final class ParticleUtils {
    private ParticleUtils() {
    }

    /**
     * The block at pos is never read here, whereas Minecraft fits the vertical spread to the
     * block's shape.
     */
    public static void spawnParticleInBlock(Level level, BlockPos pos, int count, ParticleOptions particle) {
        RandomSource random = level.getRandom();
        for (int i = 0; i < count; i++) {
            level.addParticle(particle, pos.getX() + random.nextDouble(), pos.getY() + random.nextDouble() * 0.5 + 0.5,
                    pos.getZ() + random.nextDouble(), random.nextGaussian() * 0.02, random.nextGaussian() * 0.02, random.nextGaussian() * 0.02);
        }
    }
}

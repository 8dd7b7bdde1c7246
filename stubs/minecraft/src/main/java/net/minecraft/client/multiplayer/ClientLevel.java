// Stand-in for Minecraft's ClientLevel: the client's copy of the level the local player is in.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.lighting.LevelLightEngine;

public class ClientLevel extends Level implements BlockAndTintGetter {
    private final LevelLightEngine lightEngine = new LevelLightEngine();

    public ClientLevel(ResourceKey<Level> dimension, RegistryAccess registryAccess) {
        super(dimension, true, registryAccess);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
            float pitch, boolean distanceDelay) {
        // distanceDelay is ignored, so the sound always plays at once; Minecraft delays a far
        // sound by its distance from the camera when that flag is set.
        Minecraft.getInstance().getSoundManager().play(new SimpleSoundInstance(sound.location(), source, volume, pitch,
                random, false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false));
    }

    /** The firework bursts shown, kept as given; the stand-in draws no particles. */
    public final List<FireworkExplosion> fireworks = new ArrayList<>();

    public void createFireworks(double x, double y, double z, double dx, double dy, double dz, List<FireworkExplosion> explosions) {
        fireworks.addAll(explosions);
    }

    public LevelLightEngine getLightEngine() { return lightEngine; }

    public CardinalLighting cardinalLighting() { return CardinalLighting.DEFAULT; }

    public int getBlockTint(BlockPos pos, ColorResolver resolver) {
        // Only the biome at pos is read; Minecraft blends the colour over the biome blend radius
        // set in the options and caches the result.
        return resolver.getColor(getBiome(pos).value(), pos.getX(), pos.getZ());
    }

    public int getRawBrightness(BlockPos pos, int skyDarken) {
        return Math.max(getBrightness(LightLayer.BLOCK, pos), getBrightness(LightLayer.SKY, pos) - skyDarken);
    }
}

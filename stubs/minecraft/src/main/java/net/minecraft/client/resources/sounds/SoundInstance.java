// Stand-in for Minecraft's SoundInstance: one sound to play, with its source, volume, pitch and place.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public interface SoundInstance {
    Identifier getLocation();
    SoundSource getSource();
    float getVolume();
    float getPitch();

    static RandomSource createUnseededRandom() { return RandomSource.create(); }

    enum Attenuation { NONE, LINEAR }
}

// Stand-in for Minecraft's SoundManager: keeps the sounds played, in order; plays no audio.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.Identifier;

public class SoundManager {
    public final List<SoundInstance> played = new ArrayList<>();
    /** Sound events from sounds.json, as the host loads them; empty until then. */
    public final Map<Identifier, WeighedSoundEvents> registry = new HashMap<>();

    public void play(SoundInstance sound) { played.add(sound); }

    public WeighedSoundEvents getSoundEvent(Identifier id) { return registry.get(id); }
}

// Stand-in for Fabric API's KeyMappingHelper: collects the mods' key mappings.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;

public final class KeyMappingHelper {
    private static final List<KeyMapping> KEYS = new ArrayList<>();

    private KeyMappingHelper() {}

    public static KeyMapping registerKeyMapping(KeyMapping key) {
        KEYS.add(key);
        return key;
    }

    /** Read by the host, which presses them. */
    public static List<KeyMapping> keyMappings() {
        return KEYS;
    }
}

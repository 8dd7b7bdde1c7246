// Stand-in for NeoForge's RegisterKeyMappingsEvent: collects key categories and mappings.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.neoforged.bus.api.Event;

public class RegisterKeyMappingsEvent extends Event {
    private final List<KeyMapping.Category> categories = new ArrayList<>();
    private final List<KeyMapping> keys = new ArrayList<>();

    public void registerCategory(KeyMapping.Category category) {
        categories.add(category);
    }

    public void register(KeyMapping key) {
        keys.add(key);
    }

    public List<KeyMapping.Category> getCategories() {
        return categories;
    }

    public List<KeyMapping> getKeyMappings() {
        return keys;
    }
}

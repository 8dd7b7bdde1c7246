// Stand-in for NeoForge's AddClientReloadListenersEvent: collects listeners the host runs on each resource reload.
package net.neoforged.neoforge.client.event;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.neoforged.bus.api.Event;

public class AddClientReloadListenersEvent extends Event {
    private final Map<Identifier, PreparableReloadListener> listeners = new LinkedHashMap<>();

    public void addListener(Identifier id, PreparableReloadListener listener) {
        // Duplicate ids replace; NeoForge throws.
        listeners.put(id, listener);
    }

    public Map<Identifier, PreparableReloadListener> getListeners() {
        return listeners;
    }
}

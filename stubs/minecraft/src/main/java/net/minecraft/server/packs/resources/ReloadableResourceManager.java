// Stand-in for Minecraft's ReloadableResourceManager: resources swapped for a new stack of packs on each reload, then its listeners run.
package net.minecraft.server.packs.resources;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

public class ReloadableResourceManager implements ResourceManager, AutoCloseable {
    private final PackType type;
    private final List<PreparableReloadListener> listeners = new ArrayList<>();
    private CloseableResourceManager resources;

    public ReloadableResourceManager(PackType type) {
        this.type = type;
        resources = new MultiPackResourceManager(type, List.of());
    }

    public void registerReloadListener(PreparableReloadListener listener) {
        listeners.add(listener);
    }

    /** Takes the packs (the last on top), then runs every listener over them in the order registered, on the caller's thread. */
    public void createReload(List<PackResources> packs) {
        resources.close();
        resources = new MultiPackResourceManager(type, packs);
        for (PreparableReloadListener listener : listeners) listener.reload(this);
    }

    @Override public Optional<Resource> getResource(Identifier id) { return resources.getResource(id); }
    @Override public Set<String> getNamespaces() { return resources.getNamespaces(); }
    @Override public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        return resources.listResourceStacks(path, filter);
    }
    @Override public void close() { resources.close(); }
}

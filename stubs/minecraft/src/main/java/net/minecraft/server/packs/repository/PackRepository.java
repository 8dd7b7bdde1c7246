// Stand-in for Minecraft's PackRepository: the packs its sources offer and which are selected, by id.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class PackRepository {
    private final RepositorySource[] sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(RepositorySource... sources) { this.sources = sources; }

    /** Asks the sources again what they offer; required packs are selected. */
    public void reload() {
        available.clear();
        for (RepositorySource source : sources) source.loadPacks(pack -> available.put(pack.location().id(), pack));
        available.values().forEach(pack -> {
            if (pack.selectionConfig().required()) selected.add(pack.location().id());
        });
    }
    public boolean addPack(String id) { return selected.add(id); }
    public Collection<String> getSelectedIds() { return selected; }
    public @Nullable Pack getPack(String id) { return available.get(id); }
}

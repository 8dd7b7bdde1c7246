// Stand-in for Minecraft's PackRepository: the packs its sources offer and which are selected, by id; with NeoForge's addPackFinder.
package net.minecraft.server.packs.repository;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.server.packs.PackResources;

public class PackRepository {
    private final List<RepositorySource> sources;
    private final Map<String, Pack> available = new LinkedHashMap<>();
    private final Set<String> selected = new LinkedHashSet<>();

    public PackRepository(RepositorySource... sources) {
        this.sources = new ArrayList<>(List.of(sources));
    }

    public void addPackFinder(RepositorySource source) {
        sources.add(source);
    }

    /** Asks the sources again: the selection keeps the packs still offered, and every required pack. */
    public void reload() {
        available.clear();
        // This stub keeps the first pack offered under an id, while Minecraft keeps the last one
        // offered.
        for (RepositorySource source : sources) source.loadPacks(pack -> available.putIfAbsent(pack.location().id(), pack));
        selected.retainAll(available.keySet());
        available.values().stream().filter(p -> p.selectionConfig().required()).forEach(p -> selected.add(p.location().id()));
    }

    /** Selects an offered pack, on top of those selected before. */
    public boolean addPack(String id) {
        return available.containsKey(id) && selected.add(id);
    }

    public Collection<String> getSelectedIds() {
        return selected;
    }

    /** The selected packs opened, the first selected at the bottom. */
    public List<PackResources> openAllSelected() {
        return selected.stream().map(available::get).map(p -> p.resources().openPrimary(p.location())).toList();
    }
}

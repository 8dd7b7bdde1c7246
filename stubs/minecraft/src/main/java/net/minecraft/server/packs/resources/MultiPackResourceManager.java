// Stand-in for Minecraft's MultiPackResourceManager: reads one pack type across packs, the last pack on top.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.PackResources;
import net.minecraft.server.packs.PackType;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;

public class MultiPackResourceManager implements CloseableResourceManager {
    private final PackType type;
    private final List<PackResources> packs;

    public MultiPackResourceManager(PackType type, List<PackResources> packs) {
        this.type = type;
        this.packs = List.copyOf(packs);
    }

    @Override
    public Optional<Resource> getResource(Identifier id) {
        // Unlike Minecraft, which reads each pack's metadata filter that can hide files of lower
        // packs, this stub applies no filters, so the topmost pack holding the id always wins.
        for (PackResources pack : packs.reversed()) {
            IoSupplier<InputStream> found = pack.getResource(type, id);
            if (found != null) return Optional.of(new Resource(pack, found));
        }
        return Optional.empty();
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> out = new TreeSet<>();
        for (PackResources pack : packs) out.addAll(pack.getNamespaces(type));
        return out;
    }

    @Override
    public Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter) {
        Map<Identifier, List<Resource>> out = new TreeMap<>();
        for (PackResources pack : packs) {
            for (String namespace : pack.getNamespaces(type)) {
                pack.listResources(type, namespace, path, (id, stream) -> {
                    if (filter.test(id)) out.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(pack, stream));
                });
            }
        }
        return out;
    }

    @Override public void close() { packs.forEach(PackResources::close); }
}

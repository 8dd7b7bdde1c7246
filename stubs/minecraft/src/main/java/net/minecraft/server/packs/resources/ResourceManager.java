// Stand-in for Minecraft's ResourceManager: the resources of a stack of packs, later packs winning.
package net.minecraft.server.packs.resources;

import net.minecraft.resources.Identifier;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Predicate;

public interface ResourceManager extends ResourceProvider {
    Set<String> getNamespaces();
    /** The top resource of every id under the path whose id passes the filter, sorted by id. */
    default Map<Identifier, Resource> listResources(String path, Predicate<Identifier> filter) {
        Map<Identifier, Resource> out = new TreeMap<>();
        listResourceStacks(path, filter).forEach((id, stack) -> out.put(id, stack.getLast()));
        return out;
    }
    /** Every pack's resource for each id under the path, bottom pack first. */
    Map<Identifier, List<Resource>> listResourceStacks(String path, Predicate<Identifier> filter);
}

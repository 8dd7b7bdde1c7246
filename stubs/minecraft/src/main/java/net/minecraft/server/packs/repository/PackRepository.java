// Stand-in for Minecraft's PackRepository: the packs on offer and which are selected, by id.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class PackRepository {
    private final Set<String> selected = new LinkedHashSet<>();

    public void reload() {}
    public boolean addPack(String id) { return selected.add(id); }
    public Collection<String> getSelectedIds() { return selected; }
}

// Stand-in for KubeJS's Stages: one player's stages.
package dev.latvian.mods.kubejs.stages;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class Stages {
    private final Set<String> stages = new LinkedHashSet<>();

    public boolean has(String stage) {
        return stages.contains(stage);
    }

    /**
     * Only edits this set, while KubeJS also syncs the change and posts stage events.
     */
    public boolean add(String stage) {
        return stages.add(stage);
    }

    public boolean remove(String stage) {
        return stages.remove(stage);
    }

    public Collection<String> getAll() {
        return stages;
    }
}

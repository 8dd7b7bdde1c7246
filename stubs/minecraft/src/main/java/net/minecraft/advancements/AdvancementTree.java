// Stand-in for Minecraft's AdvancementTree: the loaded advancements.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AdvancementTree {
    private final List<AdvancementNode> nodes = new ArrayList<>();

    public Collection<AdvancementNode> nodes() { return nodes; }
}

// Stand-in for Minecraft's ClientAdvancements: the advancement tree the server sent.
package net.minecraft.client.multiplayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementNode;
import net.minecraft.advancements.AdvancementTree;
import net.minecraft.resources.Identifier;

public class ClientAdvancements {
    private final AdvancementTree tree = new AdvancementTree();

    public AdvancementTree getTree() { return tree; }

    public AdvancementHolder get(Identifier id) {
        return tree.nodes().stream().map(AdvancementNode::holder).filter(h -> h.id().equals(id)).findFirst().orElse(null);
    }
}

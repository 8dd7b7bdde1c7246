// Stand-in for Minecraft's AdvancementNode: one advancement in the tree.
package net.minecraft.advancements;

public record AdvancementNode(AdvancementHolder holder) {}

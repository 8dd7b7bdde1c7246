// Stand-in for Minecraft's CriterionProgress: whether one criterion is done.
package net.minecraft.advancements;

public record CriterionProgress(boolean isDone) {}

// Stand-in for Minecraft's CriterionTriggerInstance: one configured criterion of a trigger.
package net.minecraft.advancements;

public interface CriterionTriggerInstance {}

// Stand-in for Minecraft's CriteriaTriggers: the vanilla triggers, registered by id; only those the tasks are tried on.
package net.minecraft.advancements;

import net.minecraft.advancements.triggers.CriterionTrigger;
import net.minecraft.advancements.triggers.RecipeUnlockedTrigger;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

public final class CriteriaTriggers {
    public static final RecipeUnlockedTrigger RECIPE_UNLOCKED = register("recipe_unlocked", new RecipeUnlockedTrigger());

    private CriteriaTriggers() {}

    private static <T extends CriterionTrigger<?>> T register(String name, T trigger) {
        return Registry.register(BuiltInRegistries.TRIGGER_TYPES, name, trigger);
    }
}

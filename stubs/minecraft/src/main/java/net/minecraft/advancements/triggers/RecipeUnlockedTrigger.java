// Stand-in for Minecraft's RecipeUnlockedTrigger: fires when a player learns a recipe; its instances name the recipe.
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;

import java.util.Optional;

import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.crafting.Recipe;

public class RecipeUnlockedTrigger extends SimpleCriterionTrigger<RecipeUnlockedTrigger.TriggerInstance> {
    @Override
    public Codec<TriggerInstance> codec() {
        return TriggerInstance.CODEC;
    }

    public void trigger(ServerPlayer player, ResourceKey<Recipe<?>> recipe) {
        trigger(player, instance -> instance.recipe().equals(recipe));
    }

    /** The recipe to learn; a player condition is not read here. */
    public record TriggerInstance(Optional<ContextAwarePredicate> player, ResourceKey<Recipe<?>> recipe)
            implements SimpleCriterionTrigger.SimpleInstance {
        public static final Codec<TriggerInstance> CODEC = ResourceKey.codec(Registries.RECIPE).fieldOf("recipe")
                .xmap(recipe -> new TriggerInstance(Optional.empty(), recipe), TriggerInstance::recipe).codec();
    }
}

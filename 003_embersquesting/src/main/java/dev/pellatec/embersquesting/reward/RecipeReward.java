/*
 * Unlocks the listed recipes for the player by turning each identifier into a recipe ResourceKey
 * and passing the whole list to awardRecipesByKey. The codec requires at least one id, and the ids
 * are not checked against the loaded recipes here.
 */
package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/** Teaches the player the listed recipes. */
public record RecipeReward(List<Identifier> recipes) implements Reward {
    public static final MapCodec<RecipeReward> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            ExtraCodecs.nonEmptyList(Identifier.CODEC.listOf()).fieldOf("recipes").forGetter(RecipeReward::recipes)
    ).apply(i, RecipeReward::new));

    @Override
    public RewardType<?> type() {
        return Rewards.RECIPE;
    }

    @Override
    public ItemStack icon() {
        // The icon is a knowledge book whichever recipes are listed.
        return new ItemStack(Items.KNOWLEDGE_BOOK);
    }

    @Override
    public void give(ServerPlayer player) {
        player.awardRecipesByKey(recipes.stream()
                .map(id -> ResourceKey.create(Registries.RECIPE, id))
                .toList());
    }

    @Override
    public Component describe() {
        // Uses the singular key for exactly one recipe and otherwise the plural key with the
        // count, e.g. 3.
        return Component.translatable(recipes.size() == 1 ? "embersquesting.reward.recipe.one"
                : "embersquesting.reward.recipe", recipes.size());
    }
}

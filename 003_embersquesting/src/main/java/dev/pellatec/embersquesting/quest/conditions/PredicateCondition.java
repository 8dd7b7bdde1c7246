/*
 * Evaluates a loot predicate from the server's reloadable registry against the player, using a
 * command-style loot context with the player as this entity and their position as origin. The
 * predicate is looked up by key on every test, so a reload that changes or removes it takes effect
 * on the next check.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import java.util.Optional;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParamSets;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** Runs an arbitrary vanilla loot {@code predicate} against the player. */
public record PredicateCondition(ResourceKey<LootItemCondition> predicate) implements Condition {
    public static final MapCodec<PredicateCondition> CODEC = ResourceKey.codec(Registries.PREDICATE)
            .fieldOf("predicate").xmap(PredicateCondition::new, PredicateCondition::predicate);

    @Override
    public ConditionType<?> type() {
        return Conditions.PREDICATE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // An unknown key yields null here, which the next check turns into false rather than an
        // error.
        var loaded = player.level().getServer().reloadableRegistries().lookup()
                .get(predicate).map(Holder::value).orElse(null);
        if (loaded == null) {
            return false;
        }

        LootParams params = new LootParams.Builder(player.level())
                .withParameter(LootContextParams.ORIGIN, player.position())
                .withParameter(LootContextParams.THIS_ENTITY, player)
                .create(LootContextParamSets.COMMAND);
        LootContext context = new LootContext.Builder(params).create(Optional.empty());
        // Records the predicate as visited, as the loot system does before evaluating a referenced
        // element.
        context.pushVisitedElement(LootContext.createVisitedEntry(loaded));
        return loaded.test(context);
    }
}

// Stand-in for Minecraft's ContextAwarePredicate: loot conditions that must all hold.
package net.minecraft.advancements.predicates;

import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

import java.util.List;

public record ContextAwarePredicate(List<LootItemCondition> conditions) {
    public boolean matches(LootContext context) { return conditions.stream().allMatch(c -> c.test(context)); }
}

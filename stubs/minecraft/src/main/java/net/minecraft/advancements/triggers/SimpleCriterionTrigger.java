// Stand-in for Minecraft's SimpleCriterionTrigger: a trigger whose instances may test the player.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.server.level.ServerPlayer;

import java.util.Optional;
import java.util.function.Predicate;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }

    /**
     * Where every firing passes, for the mod's mixin to hook. No advancement listens here: the
     * stand-in's advancements are granted with PlayerAdvancements.award.
     */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
    }
}

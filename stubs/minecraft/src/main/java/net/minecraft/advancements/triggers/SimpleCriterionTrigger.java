// Stand-in for Minecraft's SimpleCriterionTrigger: a trigger whose instances may test the player.
package net.minecraft.advancements.triggers;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.advancements.predicates.ContextAwarePredicate;
import net.minecraft.advancements.predicates.entity.EntityPredicate;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.loot.LootContext;

import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<Listener<T>>> listeners = new IdentityHashMap<>();

    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }

    /** A player's advancement criterion that waits on this trigger, with its configured instance. */
    public record Listener<T>(T instance, AdvancementHolder advancement, String criterion) {}

    public void addPlayerListener(PlayerAdvancements advancements, Listener<T> listener) {
        listeners.computeIfAbsent(advancements, a -> new HashSet<>()).add(listener);
    }

    /** Grants the player's criteria on this trigger whose instance passes the test and whose player condition holds. */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        LootContext context = EntityPredicate.createContext(player, player);
        for (Listener<T> listener : List.copyOf(listeners.getOrDefault(player.getAdvancements(), Set.of()))) {
            if (test.test(listener.instance()) && listener.instance().player().map(p -> p.matches(context)).orElse(true))
                player.getAdvancements().award(listener.advancement(), listener.criterion());
        }
    }
}

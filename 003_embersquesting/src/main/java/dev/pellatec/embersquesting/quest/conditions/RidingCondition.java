/*
 * Tests the player's current vehicle, matching its entity type through the shared Names matcher
 * when an entity reference is configured.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.Optional;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** The player is mounted, optionally on a given entity type. */
public record RidingCondition(Optional<String> entity) implements Condition {
    public static final MapCodec<RidingCondition> CODEC = Names.REF.optionalFieldOf("entity")
            .xmap(RidingCondition::new, RidingCondition::entity);

    @Override
    public ConditionType<?> type() {
        return Conditions.RIDING;
    }

    @Override
    public boolean test(ServerPlayer player) {
        Entity ride = player.getVehicle();
        // No vehicle always fails, and with no entity given any vehicle passes. The matcher is
        // rebuilt from the reference on every test.
        return ride != null && entity
                .map(ref -> Names.matcher(Registries.ENTITY_TYPE, ref).test(ride.getType().builtInRegistryHolder()))
                .orElse(true);
    }
}

/*
 * Counts living entities of a named type within a spherical radius and passes when at least count
 * of them are found. The radius is limited to 1..64 and defaults to 8; count is limited to 1..256
 * and defaults to 1. Both overloads exclude the player. One overload measures from the player, the
 * other from the bottom center of a given block.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pellatec.embersquesting.quest.tasks.Names;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public record NearEntityCondition(String entity, int radius, int count) implements Condition {

    /**
     * This type test accepts every Entity, so all filtering is done by the predicate.
     */
    private static final EntityTypeTest<Entity, Entity> ANY = EntityTypeTest.forClass(Entity.class);

    public static final MapCodec<NearEntityCondition> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Names.REF.fieldOf("entity").forGetter(NearEntityCondition::entity),
            Codec.intRange(1, 64).optionalFieldOf("radius", 8).forGetter(NearEntityCondition::radius),
            Codec.intRange(1, 256).optionalFieldOf("count", 1).forGetter(NearEntityCondition::count)
    ).apply(i, NearEntityCondition::new));

    @Override
    public ConditionType<?> type() {
        return Conditions.NEAR_ENTITY;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // The type matcher is rebuilt from the entity string on each call.
        Predicate<Holder<EntityType<?>>> kind = Names.matcher(Registries.ENTITY_TYPE, entity);
        // Comparing squared distance with the squared radius avoids a square root; a radius of 8
        // gives 64.
        double reach = (double) radius * radius;
        List<Entity> found = new ArrayList<>(count);
        // Queries the player's box grown by radius, and the predicate then trims the box corners
        // down to the sphere. The last argument caps collection at count, so the search stops once
        // enough entities are found.
        player.level().getEntities(ANY, player.getBoundingBox().inflate(radius),
                e -> e != player && e.isAlive() && e.distanceToSqr(player) <= reach
                        && kind.test(e.getType().builtInRegistryHolder()),
                found, count);
        return found.size() >= count;
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        Predicate<Holder<EntityType<?>>> kind = Names.matcher(Registries.ENTITY_TYPE, entity);
        // Distance is measured from the bottom center of the block; block (10, 64, -3) gives
        // (10.5, 64, -2.5).
        Vec3 center = Vec3.atBottomCenterOf(pos);
        double reach = (double) radius * radius;
        List<Entity> found = new ArrayList<>(count);
        // new AABB(pos) is the unit box of the block, so the search box reaches radius blocks
        // beyond it on every side.
        level.getEntities(ANY, new AABB(pos).inflate(radius),
                e -> e != player && e.isAlive() && e.distanceToSqr(center) <= reach
                        && kind.test(e.getType().builtInRegistryHolder()),
                found, count);
        return found.size() >= count;
    }
}

package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

/** Passes when the position is in the given dimension. */
public record DimensionCondition(ResourceKey<Level> dimension) implements Condition {

    /**
     * The key is read as an id alone and isn't checked against loaded levels, so a dimension the
     * server lacks never matches.
     */
    public static final MapCodec<DimensionCondition> CODEC = ResourceKey.codec(Registries.DIMENSION).fieldOf("dimension")
            .xmap(DimensionCondition::new, DimensionCondition::dimension);

    @Override
    public ConditionType<?> type() {
        return Conditions.DIMENSION;
    }

    @Override
    public boolean test(ServerPlayer player) {
        // Both tests go through one rule; the position plays no part in this condition.
        return this.test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // At a target the target's level decides, which is the player's own level for the plain test.
        return level.dimension().equals(this.dimension);
    }
}

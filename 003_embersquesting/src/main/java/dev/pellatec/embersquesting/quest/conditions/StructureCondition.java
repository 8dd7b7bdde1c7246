/*
 * Delegates to LocationTask.inStructure with the configured reference, at either the player's
 * block position or a caller-supplied position in a given level. Conditions and location tasks
 * therefore share one structure rule.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

import dev.pellatec.embersquesting.quest.tasks.LocationTask;
import dev.pellatec.embersquesting.quest.tasks.Names;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/** Whether the position is within a structure. */
public record StructureCondition(String structure) implements Condition {
    public static final MapCodec<StructureCondition> CODEC = Names.REF.fieldOf("structure")
            .xmap(StructureCondition::new, StructureCondition::structure);

    @Override
    public ConditionType<?> type() {
        return Conditions.STRUCTURE;
    }

    @Override
    public boolean test(ServerPlayer player) {
        return test(player, player.level(), player.blockPosition());
    }

    @Override
    public boolean test(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // The reference string is passed unchanged; inStructure decides how it resolves.
        return LocationTask.inStructure(level, pos, structure);
    }
}

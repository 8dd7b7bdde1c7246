/*
 * Pairs a condition's registered name with the map codec that reads its fields.
 */
package dev.pellatec.embersquesting.quest.conditions;

import com.mojang.serialization.MapCodec;

public record ConditionType<T extends Condition>(String name, MapCodec<T> codec) {
}

package dev.pellatec.embersquesting.reward;

import com.mojang.serialization.MapCodec;

/** A named reward type with its codec. */
public record RewardType<T extends Reward>(String name, MapCodec<T> codec) {
}

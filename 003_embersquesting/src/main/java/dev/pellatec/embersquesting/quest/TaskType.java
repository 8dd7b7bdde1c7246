package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.MapCodec;

/**
 * A task type's key and codec, pairing a stable name with the map codec used to (de)serialize
 * it.
 */
public record TaskType<T extends Task>(String name, MapCodec<T> codec) {
}

/*
 * Pairs a content kind's name with its field codec.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.serialization.MapCodec;

public record ContentType<T extends Content>(String name, MapCodec<T> codec) {
}

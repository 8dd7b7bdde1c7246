// Stand-in for Minecraft's SavedDataType: a saved data's id, how to make it and how to encode it.
package net.minecraft.world.level.saveddata;

import com.mojang.serialization.Codec;
import net.minecraft.resources.Identifier;

import java.util.function.Supplier;

/** The last component is the data fixer type; saves are not upgraded here, so it is kept but unused. */
public record SavedDataType<T extends SavedData>(Identifier id, Supplier<T> constructor, Codec<T> codec, Object dataFixType) {}

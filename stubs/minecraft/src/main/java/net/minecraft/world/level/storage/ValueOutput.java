// Stand-in for Minecraft's ValueOutput: typed writes into saved data.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

import org.jetbrains.annotations.Nullable;

public interface ValueOutput {
    <T> void store(String key, Codec<T> codec, T value);
    <T> void storeNullable(String key, Codec<T> codec, @Nullable T value);
    ValueOutput child(String key);
    void putString(String key, String value);
    void putInt(String key, int value);
    void putLong(String key, long value);
}

// Stand-in for Minecraft's ChunkResult: a loaded chunk or why there is none.
package net.minecraft.server.level;

public interface ChunkResult<T> {
    T orElse(T other);

    static <T> ChunkResult<T> of(T value) { return other -> value; }
}

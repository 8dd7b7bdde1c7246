// Stand-in for DataFixerUpper's MapLike: read access to a map in some DynamicOps format.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;

public interface MapLike<T> {
    @Nullable T get(String key);

    Stream<Pair<T, T>> entries();
}

// Stand-in for Minecraft's ExtraCodecs: the extra codecs and checks this mod uses.
package net.minecraft.util;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class ExtraCodecs {
    public static final Codec<Integer> NON_NEGATIVE_INT = intRange(0, v -> "Value must be non-negative: " + v);
    public static final Codec<Integer> POSITIVE_INT = intRange(1, v -> "Value must be positive: " + v);

    private ExtraCodecs() {}

    private static Codec<Integer> intRange(int min, Function<Integer, String> message) {
        return Codec.INT.validate(v -> v >= min ? DataResult.success(v) : DataResult.error(() -> message.apply(v)));
    }

    public static <T> Codec<List<T>> nonEmptyList(Codec<List<T>> codec) {
        return codec.validate(list -> list.isEmpty() ? DataResult.error(() -> "List must have contents") : DataResult.success(list));
    }

    /** Ids to values, filled while the game starts; mods add theirs through it. */
    public static final class LateBoundIdMapper<I, V> {
        private final Map<I, V> idToValue = new HashMap<>();

        public void put(I id, V value) { idToValue.put(id, value); }

        /** The values by their ids, as the game reads them from resources. */
        public Codec<V> codec(Codec<I> idCodec) {
            // A value that was never put throws here, while Minecraft's codec returns an error
            // result.
            return idCodec.comapFlatMap(id -> {
                V value = idToValue.get(id);
                return value == null ? DataResult.error(() -> "Unknown id " + id) : DataResult.success(value);
            }, value -> idToValue.entrySet().stream().filter(e -> e.getValue() == value).findFirst().orElseThrow().getKey());
        }
    }
}

// Stand-in for Minecraft's ByIdMap: int id to value lookups over a dense range.
package net.minecraft.util;

import java.util.function.IntFunction;
import java.util.function.ToIntFunction;

public final class ByIdMap {
    private ByIdMap() {
    }

    public static <T> IntFunction<T> continuous(ToIntFunction<T> idGetter, T[] values, OutOfBoundsStrategy strategy) {
        @SuppressWarnings("unchecked")
        T[] byId = (T[]) new Object[values.length];
        for (T value : values) {
            int id = idGetter.applyAsInt(value);
            if (id < 0 || id >= values.length || byId[id] != null) throw new IllegalArgumentException("Ids must be 0.." + (values.length - 1) + " once each");
            byId[id] = value;
        }
        return id -> switch (strategy) {
            case ZERO -> byId[id >= 0 && id < byId.length ? id : 0];
            case WRAP -> byId[Math.floorMod(id, byId.length)];
            case CLAMP -> byId[Math.min(Math.max(id, 0), byId.length - 1)];
        };
    }

    public enum OutOfBoundsStrategy {
        ZERO, WRAP, CLAMP
    }
}

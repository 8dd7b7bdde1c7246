// Stand-in for DataFixerUpper's RecordBuilder: collects the fields a MapCodec encodes, with their errors.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final Map<T, T> entries = new LinkedHashMap<>();
        private final List<String> errors = new ArrayList<>();
        private boolean partial = true;

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        public DynamicOps<T> ops() {
            return ops;
        }

        public RecordBuilder<T> add(T key, DataResult<T> value) {
            value.resultOrPartial().ifPresent(v -> entries.put(key, v));
            return withErrorsFrom(value);
        }

        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> errors.add(e.message()));
            partial &= result.resultOrPartial().isPresent();
            return this;
        }

        /** Merged into prefix; with errors, the merged map stays as the partial value unless a field had none. */
        public DataResult<T> build(T prefix) {
            // Entries and errors are kept after building, so building twice merges the same fields
            // and errors again; the library's builder resets itself to empty after each build.
            DataResult<T> merged = ops.mergeToMap(prefix, entries);
            if (errors.isEmpty()) return merged;
            String message = String.join("; ", errors);
            return partial && merged.isSuccess()
                    ? DataResult.error(() -> message, merged.getOrThrow())
                    : DataResult.error(() -> message);
        }
    }
}

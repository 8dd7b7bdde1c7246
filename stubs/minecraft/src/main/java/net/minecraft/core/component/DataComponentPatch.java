// Stand-in for Minecraft's DataComponentPatch: components set or removed against a prototype.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;

public final class DataComponentPatch {
    public static final DataComponentPatch EMPTY = new DataComponentPatch(Map.of());
    /** {"id": value} sets a component, {"!id": {}} removes it. */
    public static final Codec<DataComponentPatch> CODEC = Codec.dispatchedMap(PatchKey.CODEC, PatchKey::valueCodec).xmap(map -> {
        Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
        map.forEach((key, value) -> changes.put(key.type(), key.removed() ? Optional.empty() : Optional.of(value)));
        return new DataComponentPatch(changes);
    }, patch -> {
        Map<PatchKey, Object> map = new LinkedHashMap<>();
        patch.map.forEach((type, value) -> {
            if (value.isPresent()) map.put(new PatchKey(type, false), value.get());
            else map.put(new PatchKey(type, true), Unit.INSTANCE);
        });
        return map;
    });

    /** Counts of set and removed entries, then each type's registry id, with the value for a set one. */
    public static final StreamCodec<RegistryFriendlyByteBuf, DataComponentPatch> STREAM_CODEC = new StreamCodec<>() {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public DataComponentPatch decode(RegistryFriendlyByteBuf buf) {
            int added = ByteBufCodecs.VAR_INT.decode(buf), removed = ByteBufCodecs.VAR_INT.decode(buf);
            Map<DataComponentType<?>, Optional<?>> changes = new LinkedHashMap<>();
            for (int i = 0; i < added; i++) {
                DataComponentType type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf));
                changes.put(type, Optional.of(type.streamCodec().decode(buf)));
            }
            for (int i = 0; i < removed; i++) changes.put(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf)), Optional.empty());
            return changes.isEmpty() ? EMPTY : new DataComponentPatch(changes);
        }

        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public void encode(RegistryFriendlyByteBuf buf, DataComponentPatch patch) {
            // Components without a network codec stay on the side that has them.
            var added = patch.map.entrySet().stream().filter(e -> e.getValue().isPresent() && e.getKey().streamCodec() != null).toList();
            var removed = patch.map.entrySet().stream().filter(e -> e.getValue().isEmpty()).toList();
            // The added count leaves out set entries whose type lacks a stream codec; Minecraft
            // sends every set entry.
            ByteBufCodecs.VAR_INT.encode(buf, added.size());
            ByteBufCodecs.VAR_INT.encode(buf, removed.size());
            for (var entry : added) {
                ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(entry.getKey()));
                ((StreamCodec) entry.getKey().streamCodec()).encode(buf, entry.getValue().get());
            }
            for (var entry : removed) ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(entry.getKey()));
        }
    };

    private final Map<DataComponentType<?>, Optional<?>> map;

    private DataComponentPatch(Map<DataComponentType<?>, Optional<?>> map) {
        this.map = map;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Set<Map.Entry<DataComponentType<?>, Optional<?>>> entrySet() {
        return map.entrySet();
    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public DataComponentPatch forget(Predicate<DataComponentType<?>> predicate) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(map);
        kept.keySet().removeIf(predicate);
        return kept.size() == map.size() ? this : new DataComponentPatch(kept);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public SplitResult split() {
        DataComponentMap.Builder added = DataComponentMap.builder();
        Set<DataComponentType<?>> removed = new HashSet<>();
        map.forEach((type, value) -> {
            if (value.isPresent()) added.set((DataComponentType) type, value.get());
            else removed.add(type);
        });
        return new SplitResult(added.build(), removed);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DataComponentPatch other && map.equals(other.map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }

    @Override
    public String toString() {
        return "{" + map + "}";
    }

    public record SplitResult(DataComponentMap added, Set<DataComponentType<?>> removed) {
    }

    public static class Builder {
        private final Map<DataComponentType<?>, Optional<?>> map = new LinkedHashMap<>();

        public <T> Builder set(DataComponentType<T> type, T value) {
            map.put(type, Optional.of(value));
            return this;
        }

        public <T> Builder remove(DataComponentType<T> type) {
            map.put(type, Optional.empty());
            return this;
        }

        public DataComponentPatch build() {
            return map.isEmpty() ? EMPTY : new DataComponentPatch(new LinkedHashMap<>(map));
        }
    }

    private record PatchKey(DataComponentType<?> type, boolean removed) {
        static final Codec<PatchKey> CODEC = Codec.STRING.flatXmap(text -> {
            boolean removed = text.startsWith("!");
            Identifier id = Identifier.tryParse(removed ? text.substring(1) : text);
            DataComponentType<?> type = id == null ? null : BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
            if (type == null) return DataResult.error(() -> "No component with type: '" + text + "'");
            if (type.isTransient()) return DataResult.error(() -> "'" + id + "' is not a persistent component");
            return DataResult.success(new PatchKey(type, removed));
        }, key -> {
            Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(key.type);
            return id == null ? DataResult.error(() -> "Unregistered component: " + key.type)
                    : DataResult.success(key.removed ? "!" + id : id.toString());
        });

        @SuppressWarnings("unchecked")
        Codec<Object> valueCodec() {
            return removed ? (Codec<Object>) (Codec<?>) Codec.unit(Unit.INSTANCE) : (Codec<Object>) type.codecOrThrow();
        }
    }
}

// Stand-in for Minecraft's NbtOps: DynamicOps over NBT tags, so codecs read and write CompoundTag, ListTag, ...
package net.minecraft.nbt;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapLike;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;
import org.jetbrains.annotations.Nullable;

public class NbtOps implements DynamicOps<Tag> {
    public static final NbtOps INSTANCE = new NbtOps();

    protected NbtOps() {}

    public Tag empty() {
        return EndTag.INSTANCE;
    }

    public <U> U convertTo(DynamicOps<U> outOps, Tag input) {
        return switch (input) {
            case EndTag e -> outOps.empty();
            case ByteTag b -> outOps.createByte(b.byteValue());
            case ShortTag s -> outOps.createShort(s.shortValue());
            case IntTag i -> outOps.createInt(i.intValue());
            case LongTag l -> outOps.createLong(l.longValue());
            case FloatTag f -> outOps.createFloat(f.floatValue());
            case DoubleTag d -> outOps.createDouble(d.doubleValue());
            case StringTag s -> outOps.createString(s.value());
            case ByteArrayTag a -> outOps.createByteList(ByteBuffer.wrap(a.getAsArray()));
            case IntArrayTag a -> outOps.createIntList(Arrays.stream(a.getAsArray()));
            case LongArrayTag a -> outOps.createLongList(Arrays.stream(a.getAsArray()));
            case ListTag l -> convertList(outOps, l);
            case CompoundTag c -> convertMap(outOps, c);
        };
    }

    public DataResult<Number> getNumberValue(Tag input) {
        return input instanceof NumericTag n ? DataResult.success(n.box()) : DataResult.error(() -> "Not a number");
    }

    public Tag createNumeric(Number value) {
        return DoubleTag.valueOf(value.doubleValue());
    }

    public Tag createByte(byte value) {
        return ByteTag.valueOf(value);
    }

    public Tag createShort(short value) {
        return ShortTag.valueOf(value);
    }

    public Tag createInt(int value) {
        return IntTag.valueOf(value);
    }

    public Tag createLong(long value) {
        return LongTag.valueOf(value);
    }

    public Tag createFloat(float value) {
        return FloatTag.valueOf(value);
    }

    public Tag createDouble(double value) {
        return DoubleTag.valueOf(value);
    }

    public Tag createBoolean(boolean value) {
        return ByteTag.valueOf(value);
    }

    public DataResult<String> getStringValue(Tag input) {
        return input instanceof StringTag s ? DataResult.success(s.value()) : DataResult.error(() -> "Not a string");
    }

    public Tag createString(String value) {
        return StringTag.valueOf(value);
    }

    public DataResult<Tag> mergeToList(Tag list, Tag value) {
        // Only a list tag or the empty tag passes this check, in both overloads, so a byte, int or
        // long array tag gives an error here; the game's NbtOps appends to those arrays as well.
        if (!(list instanceof ListTag) && list != EndTag.INSTANCE) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        ListTag result = new ListTag();
        if (list instanceof ListTag old) result.addAll(old);
        result.add(value);
        return DataResult.success(result);
    }

    public DataResult<Tag> mergeToList(Tag list, List<Tag> values) {
        if (!(list instanceof ListTag) && list != EndTag.INSTANCE) return DataResult.error(() -> "mergeToList called with not a list: " + list, list);
        ListTag result = new ListTag();
        if (list instanceof ListTag old) result.addAll(old);
        result.addAll(values);
        return DataResult.success(result);
    }

    public DataResult<Tag> mergeToMap(Tag map, Map<Tag, Tag> values) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        CompoundTag result = copy(map);
        for (Map.Entry<Tag, Tag> entry : values.entrySet()) {
            if (!(entry.getKey() instanceof StringTag name)) return DataResult.error(() -> "key is not a string: " + entry.getKey(), map);
            result.put(name.value(), entry.getValue());
        }
        return DataResult.success(result);
    }

    public DataResult<Tag> mergeToMap(Tag map, Tag key, Tag value) {
        if (!(map instanceof CompoundTag) && map != EndTag.INSTANCE) return DataResult.error(() -> "mergeToMap called with not a map: " + map, map);
        if (!(key instanceof StringTag name)) return DataResult.error(() -> "key is not a string: " + key, map);
        CompoundTag result = copy(map);
        result.put(name.value(), value);
        return DataResult.success(result);
    }

    /** A shallow copy: the values are shared, as codecs never change a tag they were given. */
    private static CompoundTag copy(Tag map) {
        CompoundTag result = new CompoundTag();
        if (map instanceof CompoundTag old) old.entrySet().forEach(e -> result.put(e.getKey(), e.getValue()));
        return result;
    }

    public DataResult<Stream<Pair<Tag, Tag>>> getMapValues(Tag input) {
        if (!(input instanceof CompoundTag map)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(map.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue())));
    }

    public DataResult<MapLike<Tag>> getMap(Tag input) {
        if (!(input instanceof CompoundTag map)) return DataResult.error(() -> "Not a map: " + input);
        return DataResult.success(new MapLike<>() {
            public @Nullable Tag get(String key) {
                return map.get(key);
            }

            public Stream<Pair<Tag, Tag>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(createString(e.getKey()), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike[" + map + "]";
            }
        });
    }

    public Tag createMap(Stream<Pair<Tag, Tag>> map) {
        CompoundTag result = new CompoundTag();
        map.forEach(p -> result.put(((StringTag) p.getFirst()).value(), p.getSecond()));
        return result;
    }

    public DataResult<Stream<Tag>> getStream(Tag input) {
        return switch (input) {
            case ListTag list -> DataResult.success(list.stream());
            case ByteArrayTag a -> DataResult.success(IntStream.range(0, a.getAsArray().length).mapToObj(i -> ByteTag.valueOf(a.getAsArray()[i])));
            case IntArrayTag a -> DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(IntTag::valueOf));
            case LongArrayTag a -> DataResult.success(Arrays.stream(a.getAsArray()).mapToObj(LongTag::valueOf));
            default -> DataResult.error(() -> "Not a list");
        };
    }

    public Tag createList(Stream<Tag> input) {
        ListTag result = new ListTag();
        input.forEach(result::add);
        return result;
    }

    public Tag createByteList(ByteBuffer input) {
        byte[] bytes = new byte[input.capacity()];
        input.duplicate().clear().get(bytes);
        return new ByteArrayTag(bytes);
    }

    public DataResult<IntStream> getIntStream(Tag input) {
        return input instanceof IntArrayTag a ? DataResult.success(Arrays.stream(a.getAsArray())) : DynamicOps.super.getIntStream(input);
    }

    public Tag createIntList(IntStream input) {
        return new IntArrayTag(input.toArray());
    }

    public DataResult<LongStream> getLongStream(Tag input) {
        return input instanceof LongArrayTag a ? DataResult.success(Arrays.stream(a.getAsArray())) : DynamicOps.super.getLongStream(input);
    }

    public Tag createLongList(LongStream input) {
        return new LongArrayTag(input.toArray());
    }

    public Tag remove(Tag input, String key) {
        if (!(input instanceof CompoundTag map)) return input;
        CompoundTag result = copy(map);
        result.remove(key);
        return result;
    }

    @Override
    public String toString() {
        return "NBT";
    }
}

// Stand-in for Minecraft's ByteBufCodecs: stream codecs for primitives, strings, NBT and collections over netty buffers.
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.EndTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

public interface ByteBufCodecs {
    int MAX_STRING_LENGTH = 32767;
    long NETWORK_NBT_QUOTA = 2097152L;

    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);
    StreamCodec<ByteBuf, Tag> TAG = tagCodec(() -> NbtAccounter.create(NETWORK_NBT_QUOTA));
    StreamCodec<ByteBuf, CompoundTag> TRUSTED_COMPOUND_TAG = tagCodec(NbtAccounter::unlimitedHeap).map(tag -> {
        if (tag instanceof CompoundTag compound) return compound;
        throw new IllegalStateException("Not a compound tag: " + tag);
    }, tag -> tag);

    static void writeVarInt(ByteBuf buf, int value) {
        while ((value & ~0x7F) != 0) {
            buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        buf.writeByte(value);
    }

    static int readVarInt(ByteBuf buf) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) throw new IllegalStateException("VarInt too big");
            byte b = buf.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    static void writeVarLong(ByteBuf buf, long value) {
        while ((value & ~0x7FL) != 0) {
            buf.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buf.writeByte((int) value);
    }

    static long readVarLong(ByteBuf buf) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) throw new IllegalStateException("VarLong too big");
            byte b = buf.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
        }
    }

    /** A VarInt byte count then UTF-8; at most maxLength chars and three bytes per char. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        int maxBytes = maxLength * 3;
        // Every refusal in this codec is an IllegalStateException. The game throws netty's
        // EncoderException when writing and DecoderException when reading, so a handler that
        // catches those two will not catch these.
        return StreamCodec.of((buf, text) -> {
            if (text.length() > maxLength) throw new IllegalStateException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (bytes.length > maxBytes) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded, max " + maxBytes + ")");
            writeVarInt(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = readVarInt(buf);
            if (length > maxBytes) throw new IllegalStateException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
            if (length < 0) throw new IllegalStateException("The received encoded string buffer length is less than zero! Weird string!");
            if (length > buf.readableBytes()) throw new IllegalStateException("Not enough bytes in buffer, expected " + length + ", but got " + buf.readableBytes());
            String text = buf.toString(buf.readerIndex(), length, StandardCharsets.UTF_8);
            buf.skipBytes(length);
            if (text.length() > maxLength) throw new IllegalStateException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
            return text;
        });
    }

    /** A tag in network form: type id and payload; an end tag is refused both ways. */
    static StreamCodec<ByteBuf, Tag> tagCodec(Supplier<NbtAccounter> accounter) {
        // As with strings, failures here are IllegalStateException, where the game throws
        // EncoderException or DecoderException. That covers an end tag in either direction and an
        // IOException from NbtIo.
        return StreamCodec.of((buf, tag) -> {
            if (tag == EndTag.INSTANCE) throw new IllegalStateException("Expected non-null compound tag");
            try {
                NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buf));
            } catch (IOException e) {
                throw new IllegalStateException("Failed to encode NBT", e);
            }
        }, buf -> {
            Tag tag;
            try {
                tag = NbtIo.readAnyTag(new ByteBufInputStream(buf), accounter.get());
            } catch (IOException e) {
                throw new IllegalStateException("Failed to decode NBT", e);
            }
            if (tag == EndTag.INSTANCE) throw new IllegalStateException("Expected non-null compound tag");
            return tag;
        });
    }

    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return fromCodec(codec, () -> NbtAccounter.create(NETWORK_NBT_QUOTA));
    }

    static <T> StreamCodec<ByteBuf, T> fromCodecTrusted(Codec<T> codec) {
        return fromCodec(codec, NbtAccounter::unlimitedHeap);
    }

    /** The value goes over the wire as the NBT its codec encodes. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec, Supplier<NbtAccounter> accounter) {
        // Encode and decode failures from the codec surface as IllegalStateException here. The
        // game wraps them in EncoderException and DecoderException instead.
        return tagCodec(accounter).map(
                tag -> codec.parse(NbtOps.INSTANCE, tag).getOrThrow(message -> new IllegalStateException("Failed to decode: " + message + " " + tag)),
                value -> codec.encodeStart(NbtOps.INSTANCE, value).getOrThrow(message -> new IllegalStateException("Failed to encode: " + message + " " + value)));
    }

    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<? super B, V> codec) {
        return StreamCodec.of((buf, value) -> {
            buf.writeBoolean(value.isPresent());
            value.ifPresent(v -> codec.encode(buf, v));
        }, buf -> buf.readBoolean() ? Optional.of(codec.decode(buf)) : Optional.empty());
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A VarInt count then the elements; a count over maxSize is refused both ways. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> StreamCodec.of((buf, list) -> {
            writeCount(buf, list.size(), maxSize);
            for (V value : list) codec.encode(buf, value);
        }, buf -> {
            int count = readCount(buf, maxSize);
            List<V> list = new ArrayList<>(Math.min(count, 65536));
            for (int i = 0; i < count; i++) list.add(codec.decode(buf));
            return list;
        });
    }

    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return StreamCodec.of((buf, map) -> {
            writeCount(buf, map.size(), Integer.MAX_VALUE);
            map.forEach((k, v) -> {
                keyCodec.encode(buf, k);
                valueCodec.encode(buf, v);
            });
        }, buf -> {
            int count = readCount(buf, Integer.MAX_VALUE);
            M map = factory.apply(Math.min(count, 65536));
            for (int i = 0; i < count; i++) map.put(keyCodec.decode(buf), valueCodec.decode(buf));
            return map;
        });
    }

    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return VAR_INT.map(byId::apply, toId::applyAsInt);
    }

    /**
     * An oversized count is an IllegalStateException in both writeCount and readCount. The game
     * throws EncoderException when writing and DecoderException when reading.
     */
    private static void writeCount(ByteBuf buf, int count, int maxSize) {
        if (count > maxSize) throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        writeVarInt(buf, count);
    }

    private static int readCount(ByteBuf buf, int maxSize) {
        int count = readVarInt(buf);
        if (count > maxSize) throw new IllegalStateException(count + " elements exceeded max size of: " + maxSize);
        return count;
    }
}

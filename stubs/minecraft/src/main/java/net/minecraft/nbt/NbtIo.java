// Stand-in for Minecraft's NbtIo: the binary NBT format, plain and gzip-compressed.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {
    }

    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            return readCompressed(in, accounter);
        }
    }

    public static CompoundTag readCompressed(InputStream in, NbtAccounter accounter) throws IOException {
        return read(new DataInputStream(new BufferedInputStream(new GZIPInputStream(in))), accounter);
    }

    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            writeCompressed(tag, out);
        }
    }

    /** Closes the stream when done, as the game does. */
    public static void writeCompressed(CompoundTag tag, OutputStream out) throws IOException {
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(out)))) {
            write(tag, data);
        }
    }

    /** A named root: id byte, empty name, payload. */
    public static void write(CompoundTag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        out.writeUTF("");
        tag.write(out);
    }

    public static CompoundTag read(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        if (type != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a named compound tag");
        in.readUTF();
        return (CompoundTag) readPayload(in, type, accounter);
    }

    /** The network form: id byte and payload, no name. */
    public static void writeAnyTag(Tag tag, DataOutput out) throws IOException {
        out.writeByte(tag.getId());
        if (tag.getId() != Tag.TAG_END) tag.write(out);
    }

    public static Tag readAnyTag(DataInput in, NbtAccounter accounter) throws IOException {
        byte type = in.readByte();
        return type == Tag.TAG_END ? EndTag.INSTANCE : readPayload(in, type, accounter);
    }

    private static Tag readPayload(DataInput in, byte type, NbtAccounter accounter) throws IOException {
        return switch (type) {
            case Tag.TAG_END -> EndTag.INSTANCE;
            case Tag.TAG_BYTE -> count(accounter, 9, ByteTag.valueOf(in.readByte()));
            case Tag.TAG_SHORT -> count(accounter, 10, ShortTag.valueOf(in.readShort()));
            case Tag.TAG_INT -> count(accounter, 12, IntTag.valueOf(in.readInt()));
            case Tag.TAG_LONG -> count(accounter, 16, LongTag.valueOf(in.readLong()));
            case Tag.TAG_FLOAT -> count(accounter, 12, FloatTag.valueOf(in.readFloat()));
            case Tag.TAG_DOUBLE -> count(accounter, 16, DoubleTag.valueOf(in.readDouble()));
            case Tag.TAG_STRING -> {
                String value = in.readUTF();
                accounter.accountBytes(36 + 2L * value.length());
                yield StringTag.valueOf(value);
            }
            case Tag.TAG_BYTE_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24 + length);
                byte[] data = new byte[length];
                in.readFully(data);
                yield new ByteArrayTag(data);
            }
            case Tag.TAG_INT_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24 + 4L * length);
                int[] data = new int[length];
                for (int i = 0; i < length; i++) data[i] = in.readInt();
                yield new IntArrayTag(data);
            }
            case Tag.TAG_LONG_ARRAY -> {
                int length = in.readInt();
                accounter.accountBytes(24 + 8L * length);
                long[] data = new long[length];
                for (int i = 0; i < length; i++) data[i] = in.readLong();
                yield new LongArrayTag(data);
            }
            case Tag.TAG_LIST -> {
                accounter.pushDepth();
                // The game rejects a list whose element type is the end tag but whose length is
                // above zero; this stub instead reads one end marker per element.
                byte element = in.readByte();
                int length = in.readInt();
                accounter.accountBytes(37 + 4L * length);
                List<Tag> list = new ArrayList<>(length);
                for (int i = 0; i < length; i++) {
                    Tag tag = readPayload(in, element, accounter);
                    // Mixed lists are stored as compounds wrapping each value under an empty key.
                    if (tag instanceof CompoundTag wrapper && wrapper.size() == 1 && wrapper.get("") != null) tag = wrapper.get("");
                    list.add(tag);
                }
                accounter.popDepth();
                yield new ListTag(list);
            }
            case Tag.TAG_COMPOUND -> {
                accounter.pushDepth();
                accounter.accountBytes(48);
                Map<String, Tag> tags = new HashMap<>();
                for (byte id; (id = in.readByte()) != Tag.TAG_END; ) {
                    String key = in.readUTF();
                    accounter.accountBytes(36 + 2L * key.length());
                    tags.put(key, readPayload(in, id, accounter));
                }
                accounter.popDepth();
                yield new CompoundTag(tags);
            }
            default -> throw new IOException("Unknown NBT tag type " + type);
        };
    }

    private static Tag count(NbtAccounter accounter, int bytes, Tag tag) {
        accounter.accountBytes(bytes);
        return tag;
    }
}

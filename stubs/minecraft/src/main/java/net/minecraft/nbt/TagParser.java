// Stand-in for Minecraft's TagParser: reads SNBT text into tags.
package net.minecraft.nbt;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.DynamicCommandExceptionType;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class TagParser<T> {
    public static final Codec<CompoundTag> FLATTENED_CODEC = Codec.STRING.comapFlatMap(text -> {
        try {
            return DataResult.success(parseCompoundFully(text));
        } catch (CommandSyntaxException e) {
            return DataResult.error(e::getMessage);
        }
    }, CompoundTag::toString);

    private static final SimpleCommandExceptionType EXPECTED_VALUE = new SimpleCommandExceptionType(new LiteralMessage("Expected value"));
    private static final SimpleCommandExceptionType EXPECTED_KEY = new SimpleCommandExceptionType(new LiteralMessage("Expected key"));
    private static final SimpleCommandExceptionType TRAILING = new SimpleCommandExceptionType(new LiteralMessage("Unexpected trailing data"));
    private static final SimpleCommandExceptionType EXPECTED_COMPOUND = new SimpleCommandExceptionType(new LiteralMessage("Expected compound tag"));
    private static final DynamicCommandExceptionType INVALID_ARRAY = new DynamicCommandExceptionType(type -> new LiteralMessage("Invalid array type '" + type + "'"));
    private static final DynamicCommandExceptionType INVALID_ESCAPE = new DynamicCommandExceptionType(c -> new LiteralMessage("Invalid escape sequence '\\" + c + "'"));
    private static final Pattern DOUBLE_PLAIN = Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?d", Pattern.CASE_INSENSITIVE);
    private static final Pattern FLOAT = Pattern.compile("[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?f", Pattern.CASE_INSENSITIVE);
    /**
     * No pattern here takes hexadecimal or binary digits, underscores, or the signed and unsigned
     * suffixes that the game's SNBT reader accepts, so text such as 0x1F falls through to a string
     * tag.
     */
    private static final Pattern INTEGER = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)([bslBSL]?)");

    private final DynamicOps<T> ops;

    private TagParser(DynamicOps<T> ops) {
        this.ops = ops;
    }

    public static <T> TagParser<T> create(DynamicOps<T> ops) {
        return new TagParser<>(ops);
    }

    public static CompoundTag parseCompoundFully(String text) throws CommandSyntaxException {
        StringReader reader = new StringReader(text);
        reader.skipWhitespace();
        if (!reader.canRead() || reader.peek() != '{') throw EXPECTED_COMPOUND.createWithContext(reader);
        CompoundTag tag = readCompound(reader);
        reader.skipWhitespace();
        if (reader.canRead()) throw TRAILING.createWithContext(reader);
        return tag;
    }

    /** Reads one value and leaves whatever follows it in the reader. */
    @SuppressWarnings("unchecked")
    public T parseAsArgument(StringReader reader) throws CommandSyntaxException {
        Tag tag = readValue(reader);
        return ops == NbtOps.INSTANCE ? (T) tag : NbtOps.INSTANCE.convertTo(ops, tag);
    }

    private static Tag readValue(StringReader reader) throws CommandSyntaxException {
        reader.skipWhitespace();
        if (!reader.canRead()) throw EXPECTED_VALUE.createWithContext(reader);
        char c = reader.peek();
        if (c == '{') return readCompound(reader);
        if (c == '[') return readListOrArray(reader);
        if (StringReader.isQuotedStringStart(c)) return StringTag.valueOf(readQuoted(reader));
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        if (text.isEmpty()) {
            reader.setCursor(start);
            throw EXPECTED_VALUE.createWithContext(reader);
        }
        return literal(text);
    }

    private static Tag literal(String text) {
        try {
            if (FLOAT.matcher(text).matches()) return FloatTag.valueOf(Float.parseFloat(text.substring(0, text.length() - 1)));
            if (DOUBLE.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text.substring(0, text.length() - 1)));
            if (DOUBLE_PLAIN.matcher(text).matches()) return DoubleTag.valueOf(Double.parseDouble(text));
            var integer = INTEGER.matcher(text);
            if (integer.matches()) {
                String digits = text.substring(0, text.length() - integer.group(1).length());
                return switch (integer.group(1).toLowerCase()) {
                    case "b" -> ByteTag.valueOf(Byte.parseByte(digits));
                    case "s" -> ShortTag.valueOf(Short.parseShort(digits));
                    case "l" -> LongTag.valueOf(Long.parseLong(digits));
                    default -> IntTag.valueOf(Integer.parseInt(digits));
                };
            }
        } catch (NumberFormatException e) {
            // Out of range for its type: kept as text, as the game does.
        }
        if (text.equalsIgnoreCase("true")) return ByteTag.ONE;
        if (text.equalsIgnoreCase("false")) return ByteTag.ZERO;
        return StringTag.valueOf(text);
    }

    private static String readQuoted(StringReader reader) throws CommandSyntaxException {
        char quote = reader.read();
        StringBuilder out = new StringBuilder();
        while (reader.canRead()) {
            char c = reader.read();
            if (c == quote) return out.toString();
            if (c != '\\') {
                out.append(c);
                continue;
            }
            if (!reader.canRead()) break;
            char escaped = reader.read();
            switch (escaped) {
                case '\\', '"', '\'' -> out.append(escaped);
                case 'n' -> out.append('\n');
                case 't' -> out.append('\t');
                case 'r' -> out.append('\r');
                case 'b' -> out.append('\b');
                case 'f' -> out.append('\f');
                case 's' -> out.append(' ');
                case 'u' -> {
                    if (!reader.canRead(4)) throw INVALID_ESCAPE.createWithContext(reader, escaped);
                    String hex = reader.getString().substring(reader.getCursor(), reader.getCursor() + 4);
                    try {
                        out.append((char) Integer.parseInt(hex, 16));
                    } catch (NumberFormatException e) {
                        throw INVALID_ESCAPE.createWithContext(reader, "u" + hex);
                    }
                    reader.setCursor(reader.getCursor() + 4);
                }
                // Escapes the game's reader also accepts, such as \x, \U and \N{...}, throw
                // INVALID_ESCAPE here.
                default -> {
                    reader.setCursor(reader.getCursor() - 1);
                    throw INVALID_ESCAPE.createWithContext(reader, escaped);
                }
            }
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.readerExpectedEndOfQuote().createWithContext(reader);
    }

    private static CompoundTag readCompound(StringReader reader) throws CommandSyntaxException {
        reader.expect('{');
        CompoundTag tag = new CompoundTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != '}') {
            int start = reader.getCursor();
            String key = StringReader.isQuotedStringStart(reader.peek()) ? readQuoted(reader) : reader.readUnquotedString();
            if (key.isEmpty() && start == reader.getCursor()) throw EXPECTED_KEY.createWithContext(reader);
            reader.skipWhitespace();
            reader.expect(':');
            tag.put(key, readValue(reader));
            if (!separator(reader)) break;
        }
        reader.skipWhitespace();
        reader.expect('}');
        return tag;
    }

    private static boolean separator(StringReader reader) {
        reader.skipWhitespace();
        if (reader.canRead() && reader.peek() == ',') {
            reader.skip();
            reader.skipWhitespace();
            return true;
        }
        return false;
    }

    private static Tag readListOrArray(StringReader reader) throws CommandSyntaxException {
        if (reader.canRead(3) && !StringReader.isQuotedStringStart(reader.peek(1)) && reader.peek(2) == ';') {
            reader.skip();
            int start = reader.getCursor();
            char type = reader.read();
            reader.skip();
            List<Number> values = new ArrayList<>();
            reader.skipWhitespace();
            while (reader.canRead() && reader.peek() != ']') {
                // Any number tag is taken and then narrowed by the type letter, so [I;1.5] gives 1
                // here, where the game rejects a float in an int array.
                if (!(readValue(reader) instanceof NumericTag number)) throw EXPECTED_VALUE.createWithContext(reader);
                values.add(number.box());
                if (!separator(reader)) break;
            }
            reader.skipWhitespace();
            reader.expect(']');
            return switch (type) {
                case 'B' -> {
                    byte[] data = new byte[values.size()];
                    for (int i = 0; i < data.length; i++) data[i] = values.get(i).byteValue();
                    yield new ByteArrayTag(data);
                }
                case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
                case 'L' -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
                default -> {
                    reader.setCursor(start);
                    throw INVALID_ARRAY.createWithContext(reader, String.valueOf(type));
                }
            };
        }
        reader.expect('[');
        ListTag list = new ListTag();
        reader.skipWhitespace();
        while (reader.canRead() && reader.peek() != ']') {
            list.add(readValue(reader));
            if (!separator(reader)) break;
        }
        reader.skipWhitespace();
        reader.expect(']');
        return list;
    }
}

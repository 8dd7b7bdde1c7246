/*
 * Parses SNBT text into Minecraft NBT tags with a single-pass recursive-descent parser that moves
 * one shared cursor, pos, over one string. parse first blanks whole-line comments and then
 * requires the top level to be a compound. compound, list and value call each other recursively,
 * while word, quoted and number turn single tokens into strings and tags. Every syntax failure is
 * an IllegalArgumentException whose message gives the line the cursor is on. Nesting deep enough
 * to overflow the stack is reported the same way instead of escaping as an Error.
 */
package dev.pellatec.embersquesting.importer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import net.minecraft.nbt.ByteArrayTag;
import net.minecraft.nbt.ByteTag;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.DoubleTag;
import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.IntArrayTag;
import net.minecraft.nbt.IntTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.LongArrayTag;
import net.minecraft.nbt.LongTag;
import net.minecraft.nbt.NumericTag;
import net.minecraft.nbt.ShortTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.nbt.Tag;

/** Reads Stringified NBT. */
public final class Snbt {
    /**
     * Matches an optional sign, then digits with an optional fraction or a leading-dot fraction,
     * then an optional exponent and one optional type letter. For example "-.5", "1.5e3f" and "7b"
     * match, but "1e" does not because an exponent needs digits.
     */
    private static final Pattern NUMBER = Pattern.compile("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?[bBsSlLfFdD]?");
    private final String text;
    /**
     * Cursor shared by every parsing method; each method leaves it just past what it consumed.
     */
    private int pos;

    private Snbt(String text) {
        this.text = text;
    }

    /** Reads and parses a compound SNBT file. */
    public static CompoundTag read(Path file) throws IOException {
        return parse(Files.readString(file, StandardCharsets.UTF_8));
    }

    public static CompoundTag parse(String text) {
        // Blank out whole-line "//" and "#" comments while keeping line numbers intact.
        StringBuilder builder = new StringBuilder(text.length());
        // The -1 limit keeps trailing empty lines, and each line (comment or not) still gets its
        // '\n', so line numbers in error messages match the source file. Only lines whose trimmed
        // text starts with a comment marker are dropped, so a comment after content on the same
        // line is parsed as content.
        for (String line : text.split("\r?\n", -1)) {
            String content = line.trim();
            if (!content.startsWith("//") && !content.startsWith("#")) {
                builder.append(line);
            }
            builder.append('\n');
        }
        Snbt parser = new Snbt(builder.toString());
        // next skips leading whitespace and consumes the '{', so compound starts just inside the
        // brace.
        if (parser.next() != '{') {
            throw parser.error("expected '{'");
        }
        CompoundTag tag;
        try {
            tag = parser.compound();
        } catch (StackOverflowError ignored) {
            throw parser.error("too deeply nested");
        }
        // skip returns the cursor after any trailing whitespace, so only non-whitespace left over
        // counts as trailing content.
        if (parser.skip() < parser.text.length()) {
            throw parser.error("trailing content");
        }
        return tag;
    }

    /**
     * Returns the new position so callers can test against the text length in the same expression.
     */
    private int skip() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
            pos++;
        }
        return pos;
    }

    /**
     * Leaves pos on the returned character, having skipped whitespace; it never returns a
     * character past the end.
     */
    private char peek() {
        if (skip() >= text.length()) {
            throw error("unexpected end of input");
        }
        return text.charAt(pos);
    }

    private char next() {
        char value = peek();
        pos++;
        return value;
    }

    /**
     * Commas count as whitespace, so separators are optional and may repeat: "{a:1 b:2}" and
     * "{a:1,,b:2}" parse alike.
     */
    private void skipSeparators() {
        while (pos < text.length() && (text.charAt(pos) == ',' || Character.isWhitespace(text.charAt(pos)))) {
            pos++;
        }
    }

    private CompoundTag compound() {
        CompoundTag tag = new CompoundTag();
        for (; ; ) {
            skipSeparators();
            char c = peek();
            if (c == '}') {
                pos++;
                return tag;
            }
            // A quoted key may be empty (""), but an empty bare word means the current character
            // cannot start a key.
            boolean quotedKey = c == '"' || c == '\'';
            String key = quotedKey ? quoted(next()) : word();
            if (!quotedKey && key.isEmpty()) {
                throw error("unexpected '" + c + "'");
            }
            char colon = next();
            // A key without a separator is dropped; the next token is read as a new key.
            if (colon != ':' && colon != '=') {
                // Stepping back makes the character just read the start of the next key. For
                // example, in "{a b:1}" next returns 'b', so key "a" is lost and "b:1" is parsed;
                // in "{a}" the '}' is re-read and the compound closes empty.
                pos--;
                continue;
            }
            // CompoundTag.put replaces by key, so a repeated key keeps its last value.
            tag.put(key, value());
        }
    }

    private Tag value() {
        char c = next();
        if (c == '{') {
            return compound();
        }
        if (c == '[') {
            return list();
        }
        if (c == '"' || c == '\'') {
            return StringTag.valueOf(quoted(c));
        }
        // Un-consumes c so word begins at it; if c is not a word character the word is empty and
        // the error names c.
        pos--;
        String word = word();
        if (word.isEmpty()) {
            throw error("unexpected '" + c + "'");
        }
        if (word.equals("true")) {
            return ByteTag.ONE;
        }
        if (word.equals("false")) {
            return ByteTag.ZERO;
        }
        Tag special = switch (word) {
            case "NaN", "NaNd" -> DoubleTag.valueOf(Double.NaN);
            case "Infinity", "Infinityd", "+Infinity", "+Infinityd", "∞", "∞d", "+∞", "+∞d" ->
                    DoubleTag.valueOf(Double.POSITIVE_INFINITY);
            case "-Infinity", "-Infinityd", "-∞", "-∞d" -> DoubleTag.valueOf(Double.NEGATIVE_INFINITY);
            case "NaNf" -> FloatTag.valueOf(Float.NaN);
            case "Infinityf", "+Infinityf", "∞f", "+∞f" -> FloatTag.valueOf(Float.POSITIVE_INFINITY);
            case "-Infinityf", "-∞f" -> FloatTag.valueOf(Float.NEGATIVE_INFINITY);
            default -> null;
        };
        if (special != null) {
            return special;
        }
        Tag number = number(word);
        // Bare words that fail number parsing become strings. For example "minecraft" and "1.2.3"
        // stay text, and so does "300b", because it matches the pattern but overflows a byte.
        return number != null ? number : StringTag.valueOf(word);
    }

    private Tag list() {
        int start = pos;
        // Typed arrays start with "I;", "L;" or "B;".
        if (skip() + 1 < text.length() && text.charAt(pos + 1) == ';') {
            char kind = Character.toUpperCase(text.charAt(pos));
            if (kind == 'I' || kind == 'L' || kind == 'B') {
                pos += 2;
                return array(kind);
            }
        }
        pos = start;
        ListTag list = new ListTag();
        for (; ; ) {
            skipSeparators();
            if (peek() == ']') {
                pos++;
                return list;
            }
            Tag element = value();
            // Every element must share the first element's tag type, so "[1, 2L]" fails, and so
            // does "[1, 3000000000]", whose second value parses as a long.
            if (!list.isEmpty() && list.getFirst().getId() != element.getId()) {
                throw error("mixed element types in list");
            }
            list.add(element);
        }
    }

    /**
     * Accepts any numeric tag, then narrows each value to the array's type once ']' is reached.
     * The narrowing truncates silently: 1.9 becomes 1 in an "I;" array, and 300 becomes 44 in a
     * "B;" array.
     */
    private Tag array(char kind) {
        List<Number> values = new ArrayList<>();
        for (; ; ) {
            skipSeparators();
            if (peek() == ']') {
                pos++;
                return switch (kind) {
                    case 'I' -> new IntArrayTag(values.stream().mapToInt(Number::intValue).toArray());
                    case 'L' -> new LongArrayTag(values.stream().mapToLong(Number::longValue).toArray());
                    default -> {
                        byte[] bytes = new byte[values.size()];
                        for (int i = 0; i < bytes.length; i++) {
                            bytes[i] = values.get(i).byteValue();
                        }
                        yield new ByteArrayTag(bytes);
                    }
                };
            }
            Tag element = value();
            if (!(element instanceof NumericTag numeric)) {
                throw error("non-numeric element in array");
            }
            values.add(numeric.box());
        }
    }

    /**
     * Takes the longest run of word characters at the cursor; it may be empty.
     */
    private String word() {
        int start = pos;
        while (pos < text.length() && simple(text.charAt(pos))) {
            pos++;
        }
        return text.substring(start, pos);
    }

    private static boolean simple(char c) {
        return Character.isAlphabetic(c) || Character.isDigit(c) || c == '.' || c == '_'
                || c == '-' || c == '+' || c == '∞';
    }

    /**
     * Expects pos just past the opening quote and stops at the same quote character, so the other
     * quote kind is kept as literal text.
     */
    private String quoted(char quote) {
        StringBuilder value = new StringBuilder();
        for (; ; ) {
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char c = text.charAt(pos++);
            if (c == quote) {
                return value.toString();
            }
            if (c == '\n') {
                // Stepping back off the newline makes error report the string's own line rather
                // than the next one.
                pos--;
                throw error("unterminated string");
            }
            if (c != '\\') {
                value.append(c);
                continue;
            }
            if (pos >= text.length()) {
                throw error("unterminated string");
            }
            char escaped = text.charAt(pos++);
            // Unknown escapes are dropped.
            switch (escaped) {
                case '\\', '"', '\'' -> value.append(escaped);
                case 'b' -> value.append('\b');
                case 'f' -> value.append('\f');
                case 'n' -> value.append('\n');
                case 'r' -> value.append('\r');
                case 't' -> value.append('\t');
                case '\n' -> {
                    pos--;
                    throw error("unterminated string");
                }
                default -> {
                }
            }
        }
    }

    /**
     * Returns null rather than throwing, so that value can fall back to a string. The last
     * character, lowercased, is the suffix unless it is a digit or '.'. For example "5" gives an
     * int, "5." gives the double 5.0, "1e3" gives the double 1000.0 and "2147483648" gives a long.
     */
    private static Tag number(String word) {
        if (!NUMBER.matcher(word).matches()) {
            return null;
        }
        char suffix = Character.toLowerCase(word.charAt(word.length() - 1));
        String value = Character.isDigit(suffix) || suffix == '.' ? word : word.substring(0, word.length() - 1);
        try {
            return switch (suffix) {
                case 'b' -> ByteTag.valueOf(Byte.parseByte(value));
                case 's' -> ShortTag.valueOf(Short.parseShort(value));
                case 'l' -> LongTag.valueOf(Long.parseLong(value));
                case 'f' -> FloatTag.valueOf(Float.parseFloat(value));
                case 'd' -> DoubleTag.valueOf(Double.parseDouble(value));
                default -> {
                    if (value.contains(".") || value.contains("e") || value.contains("E")) {
                        yield DoubleTag.valueOf(Double.parseDouble(value));
                    }
                    long number = Long.parseLong(value);
                    // The value is an int when casting to int loses nothing, and a long otherwise.
                    yield number == (int) number ? IntTag.valueOf((int) number) : LongTag.valueOf(number);
                }
            };
        } catch (NumberFormatException ignored) {
            return null;
        }
    }

    /**
     * The line is 1 plus the number of newlines before the cursor; the min guards a cursor already
     * past the end.
     */
    private IllegalArgumentException error(String message) {
        int line = 1;
        for (int i = 0; i < Math.min(pos, text.length()); i++) {
            if (text.charAt(i) == '\n') {
                line++;
            }
        }
        return new IllegalArgumentException("SNBT line " + line + ": " + message);
    }
}

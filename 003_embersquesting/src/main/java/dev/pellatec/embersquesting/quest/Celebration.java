package dev.pellatec.embersquesting.quest;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The celebration of a book or chapter: a firework's count, colors, shape,
 * trail and twinkle, plus an optional sound id.
 *
 * Colors are 24-bit, read with {@link Book#COLOR}. A {@code count} of zero
 * means the celebration is off.
 */
public record Celebration(int count, List<Integer> colors, String shape,
                          boolean trail, boolean twinkle, String sound) {

    /**
     * The only shapes OBJECT accepts and safe keeps.
     */
    public static final List<String> SHAPES = List.of(
            "small_ball", "large_ball", "star", "creeper", "burst");

    // gold, orange, white
    public static final Celebration DEFAULT = new Celebration(
            3, List.of(0xFFC94A, 0xFF7A33, 0xFFFFFF), "small_ball", false, true, "");

    /**
     * The count of zero is what off tests; shape is kept valid so the value still passes safe.
     */
    public static final Celebration OFF = new Celebration(0, List.of(), DEFAULT.shape, false, false, "");

    /**
     * Count is limited to 1 to 16 here; a count of zero is reachable only through CODEC reading
     * false, which gives OFF. Book.COLOR is read lazily so it does not need to be set up before
     * this field is.
     */
    public static final Codec<Celebration> OBJECT = RecordCodecBuilder.<Celebration>mapCodec(instance -> instance.group(
            Codec.intRange(1, 16).optionalFieldOf("count", DEFAULT.count).forGetter(Celebration::count),
            Codec.lazyInitialized(() -> Book.COLOR).listOf().optionalFieldOf("colors", DEFAULT.colors).forGetter(Celebration::colors),
            Codec.STRING.optionalFieldOf("shape", DEFAULT.shape).forGetter(Celebration::shape),
            Codec.BOOL.optionalFieldOf("trail", DEFAULT.trail).forGetter(Celebration::trail),
            Codec.BOOL.optionalFieldOf("twinkle", DEFAULT.twinkle).forGetter(Celebration::twinkle),
            // optional sound id; empty means none is set
            Codec.STRING.optionalFieldOf("sound", "").forGetter(Celebration::sound)
    ).apply(instance, Celebration::new)).validate(c -> {
        // Shape is checked first, so a file with a bad shape and no colors reports the shape.
        if (!SHAPES.contains(c.shape)) {
            return DataResult.error(() -> "Unknown celebration shape "
                    + c.shape + ", expected one of " + SHAPES);
        }
        if (c.colors.isEmpty()) {
            return DataResult.error(() -> "A celebration needs at least one color");
        }
        // An empty sound skips the id check and means none is set.
        if (!c.sound.isEmpty() && Identifier.tryParse(c.sound) == null) {
            return DataResult.error(() -> "Invalid celebration sound id " + c.sound);
        }
        return DataResult.success(c);
    }).codec();

    /** {@code false} is off, {@code true} is {@link #DEFAULT}, an object is custom. */
    public static final Codec<Celebration> CODEC = Codec
            .either(Codec.BOOL, OBJECT)
            .xmap(
                    either -> either.map(on -> on ? DEFAULT : OFF, celebration -> celebration),
                    celebration -> celebration.off() ? Either.left(false) : Either.right(celebration));

    /**
     * A celebration is off only when its count is zero.
     */
    public boolean off() {
        return count == 0;
    }

    /** A copy with its count clamped and missing or invalid colors, shape and sound replaced. */
    public Celebration safe() {
        // Unlike the codec, this never fails; count 0 clamps to 1 and count 40 clamps to 16, and
        // null fields are allowed.
        return new Celebration(
                Mth.clamp(count, 1, 16),
                colors != null && !colors.isEmpty() ? colors : DEFAULT.colors,
                shape != null && SHAPES.contains(shape) ? shape : DEFAULT.shape,
                trail,
                twinkle,
                sound != null && Identifier.tryParse(sound) != null ? sound : "");
    }

    /**
     * The celebration that applies: the chapter's own, else the book's,
     * else {@link #DEFAULT}.
     */
    public static Celebration of(Book book, Chapter chapter) {
        // A chapter's own celebration wins even if it is off, so a chapter can turn off the book's
        // celebration.
        return chapter.celebration().or(book::celebration).orElse(DEFAULT);
    }
}

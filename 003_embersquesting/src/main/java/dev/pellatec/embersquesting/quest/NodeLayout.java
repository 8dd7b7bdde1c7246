package dev.pellatec.embersquesting.quest;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.List;

/**
 * Per-node placement inside a chapter, in chapter units.
 * <p>
 * Every field has a default and is omitted when serialized if unchanged. {@code size} scales the whole
 * slot, {@code iconSize} only the icon within it, and the offsets move the slot / icon off its grid position.
 */
public record NodeLayout(float size, Shift offset, float iconSize, Shift iconOffset) {

    public static final NodeLayout DEFAULT = new NodeLayout(1f, Shift.ZERO, 1f, Shift.ZERO);

    /** Allowed slot and icon scale ranges. */
    private static final float MIN_SIZE = 0.5f;
    private static final float MAX_SIZE = 3f;
    private static final float MIN_ICON_SIZE = 0.25f;
    private static final float MAX_ICON_SIZE = 2f;

    /**
     * Missing fields decode to the same defaults as DEFAULT, so an empty object yields DEFAULT.
     * Slot offsets may reach 64 units per axis, icon offsets only 16.
     */
    public static final MapCodec<NodeLayout> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            range("size", MIN_SIZE, MAX_SIZE).optionalFieldOf("size", 1f).forGetter(NodeLayout::size),
            Shift.codec("offset", 64f).optionalFieldOf("offset", Shift.ZERO).forGetter(NodeLayout::offset),
            range("icon_size", MIN_ICON_SIZE, MAX_ICON_SIZE).optionalFieldOf("icon_size", 1f).forGetter(NodeLayout::iconSize),
            Shift.codec("icon_offset", 16f).optionalFieldOf("icon_offset", Shift.ZERO).forGetter(NodeLayout::iconOffset)
    ).apply(i, NodeLayout::new));

    /** The icon's final scale: slot size times icon size. */
    public float iconScale()
    {
        // Example: size 2 with iconSize 1.5 draws the icon at scale 3.
        return this.size * this.iconSize;
    }

    private static Codec<Float> range(final String field, final float min, final float max)
    {
        // Only checks decoded values; encoding a record built in code with an out-of-range size
        // writes it unchecked.
        return Codec.FLOAT.validate(v -> {
            // Written as a negated in-range test so NaN is rejected too
            if(!(v.floatValue() >= min && v.floatValue() <= max))
            {
                return DataResult.error(() -> field + " must be between " + num(min) + " and " + num(max) + ", got " + num(v.floatValue()));
            }
            return DataResult.success(v);
        });
    }

    /** A 2D nudge in chapter units, serialized as an {@code [x, y]} pair. */
    public record Shift(float x, float y)
    {
        public static final Shift ZERO = new Shift(0f, 0f);

        static Codec<Shift> codec(final String field, final float limit)
        {
            return Codec.FLOAT.listOf().comapFlatMap(list -> {
                // Rejects both shorter and longer lists, including an empty one.
                if(list.size() != 2)
                {
                    return DataResult.error(() -> field + " must be [x, y], got " + list.size() + " values");
                }
                for(final float value : list)
                {
                    // Unlike range(), this comparison lets NaN through, since both tests are false
                    // for it.
                    if(value < -limit || value > limit)
                    {
                        return DataResult.error(() -> field + " values must be between " + num(-limit) + " and " + num(limit) + ", got " + num(value));
                    }
                }
                return DataResult.success(new Shift(list.get(0), list.get(1)));
            }, s -> List.of(s.x(), s.y()));
        }
    }

    private static String num(final float value)
    {
        // Prints whole numbers without a decimal part, so messages read "between 0.5 and 3" rather
        // than "3.0". Values beyond int range saturate on the cast and fall back to
        // Float.toString.
        return value == (int)value ? Integer.toString((int)value) : Float.toString(value);
    }
}

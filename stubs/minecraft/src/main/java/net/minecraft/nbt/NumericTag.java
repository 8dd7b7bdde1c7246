// Stand-in for Minecraft's NumericTag: the number tags, read through any numeric type.
package net.minecraft.nbt;

public sealed interface NumericTag extends Tag permits ByteTag, ShortTag, IntTag, LongTag, FloatTag, DoubleTag {
    Number box();

    default byte byteValue() {
        return box().byteValue();
    }

    default short shortValue() {
        return box().shortValue();
    }

    /**
     * Number.intValue truncates, so a float tag relying on this default reads -1.5 as -1; the
     * game's float and double tags floor it to -2.
     */
    default int intValue() {
        return box().intValue();
    }

    default long longValue() {
        return box().longValue();
    }

    default float floatValue() {
        return box().floatValue();
    }

    default double doubleValue() {
        return box().doubleValue();
    }
}

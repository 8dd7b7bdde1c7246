// Stand-in for Minecraft's TextColor: an RGB text colour, named when it is one of the legacy colours.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import java.util.Objects;
import net.minecraft.ChatFormatting;

public final class TextColor {
    public static final Codec<TextColor> CODEC = Codec.STRING.comapFlatMap(TextColor::parseColor, TextColor::serialize);
    public static final TextColor RED = fromLegacyFormat(ChatFormatting.RED);

    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    public static TextColor fromRgb(int rgb) {
        return new TextColor(rgb, null);
    }

    public static TextColor fromLegacyFormat(ChatFormatting format) {
        return format.isColor() ? new TextColor(format.getColor(), format.getName()) : null;
    }

    /** "#RRGGBB" or a legacy colour name such as "red". */
    public static DataResult<TextColor> parseColor(String text) {
        if (text.startsWith("#")) {
            try {
                // Any hex that fits an int is accepted and masked to 24 bits, so "#1000000"
                // becomes 0; the game refuses values outside 0 to FFFFFF as out of range.
                return DataResult.success(fromRgb(Integer.parseInt(text.substring(1), 16)));
            } catch (NumberFormatException e) {
                return DataResult.error(() -> "Invalid color value: " + text);
            }
        }
        for (ChatFormatting format : ChatFormatting.values()) {
            if (format.isColor() && format.getName().equals(text)) return DataResult.success(fromLegacyFormat(format));
        }
        return DataResult.error(() -> "Invalid color name: " + text);
    }

    public int getValue() {
        return value;
    }

    public String serialize() {
        return name != null ? name : String.format(Locale.ROOT, "#%06X", value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor other && value == other.value && Objects.equals(name, other.name);
    }

    @Override
    public int hashCode() {
        return Objects.hash(value, name);
    }

    @Override
    public String toString() {
        return serialize();
    }
}

package dev.pellatec.embersquesting.client.editor;

import java.util.Locale;
import java.util.function.IntBinaryOperator;

import net.minecraft.world.item.DyeColor;

import org.jetbrains.annotations.Nullable;

/**
 * The item search's {@code ~color} filter: pure helpers for parsing the
 * target color and comparing texture colors.
 */
final class ColorSearch
{
    private ColorSearch() {}

    /** The target color named by a {@code ~query}: a hex color
     *  (0xrrggbb, optionally after {@code #}) or a {@link DyeColor} name;
     *  null when the query is not a color query or names no color. */
    @Nullable
    static Integer parse(String query)
    {
        // Only queries starting with "~" are color queries; others fall through to the plain
        // search.
        if (!query.startsWith("~")) return null;
        var text = query.substring(1).toLowerCase(Locale.ROOT);
        if (text.startsWith("#")) text = text.substring(1);
        // Exactly six hex digits: "#ff8800" gives 0xff8800, while a three-digit form is tried as a
        // dye name and fails.
        if (text.matches("[0-9a-f]{6}")) return Integer.parseInt(text, 16);
        var dye = DyeColor.byName(text, null);
        // The mask drops the alpha byte so dye colors compare like parsed hex colors.
        return dye == null ? null : Integer.valueOf(dye.getTextureDiffuseColor() & 0xffffff);
    }

    /** Weighted squared distance over 8-bit RGB. Ranking only cares about
     *  order, so no square root is taken. */
    static int distance(int a, int b)
    {
        int r = ((a >> 16) & 0xff) - ((b >> 16) & 0xff);
        int g = ((a >> 8) & 0xff) - ((b >> 8) & 0xff);
        int bl = (a & 0xff) - (b & 0xff);
        // Green weighs most and red least, a rough match to how strongly the eye separates each
        // channel. The largest result, 9 * 255 * 255, fits an int.
        return 2 * r * r + 4 * g * g + 3 * bl * bl;
    }

    /** The mean color (0xrrggbb) of the mostly opaque pixels of a texture,
     *  {@code abgr} giving the ABGR pixel at {@code (x, y)}; -1 when no
     *  pixel is opaque enough. */
    static int mean(int width, int height, IntBinaryOperator abgr)
    {
        long r = 0, g = 0, b = 0;
        int n = 0;
        for (int y = 0; y < height; y++)
        {
            for (int x = 0; x < width; x++)
            {
                int pixel = abgr.applyAsInt(x, y);
                // Alpha below 128 is skipped so transparent borders do not drag the mean toward
                // black.
                if (pixel >>> 24 < 128) continue;  // mostly transparent: not color
                // Pixels are ABGR, so red is the low byte and blue the high color byte, the
                // reverse of the 0xrrggbb result.
                r += pixel & 0xff;
                g += (pixel >> 8) & 0xff;
                b += (pixel >> 16) & 0xff;
                n++;
            }
        }
        // -1 cannot collide with a color, since every real mean fits in 24 bits.
        if (n == 0) return -1;
        return (int) (r / n) << 16 | (int) (g / n) << 8 | (int) (b / n);
    }

    /** Per-channel modulation of a color by a tint (0xrrggbb both ways). */
    static int tint(int rgb, int tint)
    {
        // Each channel scales by tint/255: 200 under a tint of 128 gives 100; a white tint leaves
        // the color unchanged.
        int r = ((rgb >> 16) & 0xff) * ((tint >> 16) & 0xff) / 255;
        int g = ((rgb >> 8) & 0xff) * ((tint >> 8) & 0xff) / 255;
        int b = (rgb & 0xff) * (tint & 0xff) / 255;
        return r << 16 | g << 8 | b;
    }
}

/*
 * Turns a shader id, its current uniform values and its defines back into shader(id, name=value,
 * ..., define=X) text of the form ShaderArgs.parse reads. Only uniforms the shader declares are
 * written, in declaration order. Each is written only when some component differs from the
 * declared default by more than 1e-4. Colours print as hex and other values as plain
 * space-separated decimals.
 */
package dev.pellatec.embersquesting.client.shader;

import java.math.BigDecimal;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;

/**
 * Writes a shader and its settings as a {@code shader(...)} line. Values equal
 * to the shader's own defaults are left out.
 */
public final class ShaderLss {

    private ShaderLss() {
    }

    public static String line(Identifier id, Map<String, float[]> values,
            Map<String, ShaderSource.Declared> declared, Set<String> defines) {
        StringBuilder out = new StringBuilder("shader(").append(id);
        declared.forEach((name, uniform) -> {
            float[] value = values.get(name);
            // A declared uniform with no entry in values is left out. A value whose length differs
            // from the defaults counts as changed and is written.
            if (value != null && !same(value, uniform.defaults())) {
                out.append(", ").append(name).append('=').append(value(name, value));
            }
        });
        defines.forEach(define -> out.append(", define=").append(define));
        return out.append(')').toString();
    }

    public static boolean same(float[] a, float[] b) {
        if (a.length != b.length) {
            return false;
        }
        for (int i = 0; i < a.length; i++) {
            if (Math.abs(a[i] - b[i]) > 1e-4f) {
                return false;
            }
        }
        return true;
    }

    /** A four-component uniform whose name contains "color". */
    public static boolean color(String name, int count) {
        return count == 4 && name.toLowerCase(java.util.Locale.ROOT).contains("color");
    }

    public static String value(String name, float[] value) {
        // Hex is used only when all four components lie between 0 and 1, because a hex byte cannot
        // hold other values; a colour with a 1.5 component prints as numbers.
        if (color(name, value.length) && unit(value)) {
            return hex(value);
        }
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            out.append(i == 0 ? "" : " ").append(number(value[i]));
        }
        return out.toString();
    }

    /** Whether every component lies within 0 to 1. */
    private static boolean unit(float[] value) {
        for (float v : value) {
            if (v < 0f || v > 1f) {
                return false;
            }
        }
        return true;
    }

    public static String hex(float[] rgba) {
        int r = channel(rgba[0]);
        int g = channel(rgba[1]);
        int b = channel(rgba[2]);
        int a = channel(rgba[3]);
        // Opaque colours drop the alpha byte and give #rrggbb, others give #aarrggbb, which are
        // the two forms ShaderArgs.value reads.
        return a == 0xFF
                ? String.format(java.util.Locale.ROOT, "#%02x%02x%02x", r, g, b)
                : String.format(java.util.Locale.ROOT, "#%02x%02x%02x%02x", a, r, g, b);
    }

    /** The float's shortest decimal form, without trailing zeros. */
    public static String number(float value) {
        // Going through Float.toString avoids the float's full binary expansion, so 0.2f prints
        // 0.2 and 1.0f prints 1.
        return new java.math.BigDecimal(Float.toString(value)).stripTrailingZeros().toPlainString();
    }

    private static int channel(float value) {
        // Out-of-range values are clamped first. For example, 0.5 becomes round(127.5) = 128.
        return Math.round(Math.clamp(value, 0f, 1f) * 255f);
    }
}

/*
 * Parses text settings into shader uniform values and defines. Each entry must be name=value.
 * Entries written define=X collect into an ordered define set, and every other entry becomes a
 * float array through value, keeping first-seen order. fit then adapts a parsed array to the
 * component count the shader uniform actually has, either by spreading a single number across it
 * or by dropping a colour's alpha.
 */
package dev.pellatec.embersquesting.client.shader;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Shader arguments written as {@code name=value} pairs: uniform values
 * ({@code brightness=0.2}, {@code tint=#ff8800}) and defines
 * ({@code define=RING}).
 */
public record ShaderArgs(Map<String, float[]> uniforms, Set<String> defines) {

    public static final ShaderArgs NONE = new ShaderArgs(Map.of(), Set.of());

    private static final Pattern NAME = Pattern.compile("[A-Za-z_]\\w*");
    private static final Pattern COLOR = Pattern.compile("#[0-9a-fA-F]{6}|#[0-9a-fA-F]{8}");

    public static ShaderArgs parse(List<String> args) {
        Map<String, float[]> uniforms = new LinkedHashMap<>();
        Set<String> defines = new LinkedHashSet<>();
        // Any parse error throws IllegalArgumentException naming the offending text. A repeated
        // uniform name keeps its last value, and a repeated define is kept once.
        for (String arg : args) {
            String text = arg.strip();
            int eq = text.indexOf('=');
            if (eq < 0) {
                throw new IllegalArgumentException(text + " needs a value, write " + text + "=1");
            }
            String name = text.substring(0, eq).strip();
            String value = text.substring(eq + 1).strip();
            if (!NAME.matcher(name).matches()) {
                throw new IllegalArgumentException(name + " is not a uniform name");
            }
            // The name define is reserved, so no uniform can be called define.
            if (name.equals("define")) {
                if (!NAME.matcher(value).matches()) {
                    throw new IllegalArgumentException("define needs a name such as define=RING, not " + value);
                }
                defines.add(value);
            } else {
                uniforms.put(name, value(name, value));
            }
        }
        return new ShaderArgs(uniforms, defines);
    }

    /** A space-separated number list, or a {@code #rrggbb} / {@code #aarrggbb} colour. */
    public static float[] value(String name, String text) {
        // Colours become RGBA in the range 0 to 1. #ff8800 gives {1, 0.533, 0, 1}, and #80ff8800
        // gives the same with alpha 128/255 ≈ 0.502.
        if (COLOR.matcher(text).matches()) {
            long argb = Long.parseLong(text.substring(1), 16);
            float a = text.length() == 9 ? (argb >> 24 & 0xFF) / 255f : 1f;
            return new float[]{(argb >> 16 & 0xFF) / 255f, (argb >> 8 & 0xFF) / 255f, (argb & 0xFF) / 255f, a};
        }
        String[] parts = text.split("\\s+");
        // An empty value still splits into one empty part, so it has to be rejected here, before
        // the number parsing.
        if (text.isEmpty()) {
            throw new IllegalArgumentException(name + " has an empty value");
        }
        float[] values = new float[parts.length];
        for (int i = 0; i < parts.length; i++) {
            try {
                values[i] = Float.parseFloat(parts[i]);
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException(parts[i] + " in " + name + " is not a number or #color");
            }
        }
        return values;
    }

    /** Fit the values to what the shader actually takes, or say what the shader takes. */
    public static float[] fit(String name, float[] values, int count) {
        if (values.length == count) {
            return values;
        }
        // A single value fills every component, so brightness=0.2 fits a vec3 as {0.2, 0.2, 0.2}.
        if (values.length == 1) {
            float[] filled = new float[count];
            java.util.Arrays.fill(filled, values[0]);
            return filled;
        }
        // A four-component colour fits a three-component uniform by dropping its alpha.
        if (count < 4 && values.length == 4 && count == 3) {
            return java.util.Arrays.copyOf(values, 3);
        }
        throw new IllegalArgumentException(name + " takes " + count + " numbers, found " + values.length);
    }
}

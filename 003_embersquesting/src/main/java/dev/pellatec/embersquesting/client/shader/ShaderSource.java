package dev.pellatec.embersquesting.client.shader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a fragment shader and answers what it needs to run inside a GUI:
 * its uniforms, its samplers, and a ldlib2 pass JSON pairing it with the
 * {@code ldlib2:gui_shader} vertex shader.
 */
public final class ShaderSource {

    public static final String VERTEX = "ldlib2:gui_shader";

    private static final Pattern COMMENTS = Pattern.compile("/\\*.*?\\*/|//[^\\n]*", Pattern.DOTALL);
    private static final Pattern UNIFORM =
            Pattern.compile("\\buniform\\s+(?:(?:lowp|mediump|highp)\\s+)?(\\w+)\\s+([^;]+);");
    /**
     * The array suffix is captured so that array uniforms can be skipped. The initializer, when
     * present, runs to the semicolon.
     */
    private static final Pattern DECLARATOR = Pattern.compile("(\\w+)\\s*(\\[[^\\]]*\\])?\\s*(?:=\\s*(.+))?", Pattern.DOTALL);
    /**
     * Signs other than a leading minus, such as "+1", are not matched. Only the digits are taken.
     */
    private static final Pattern NUMBER = Pattern.compile("-?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    private static final Pattern IDENTIFIER = Pattern.compile("\\b[A-Za-z_]\\w*");
    /** A main() makes the file plain GLSL rather than Shadertoy. */
    private static final Pattern MAIN = Pattern.compile("\\bvoid\\s+main\\s*\\(");

    /**
     * GLSL type to pass-JSON uniform type: side is the matrix size, zero for
     * scalars and vectors.
     */
    private static final Map<String, Kind> KINDS = Map.ofEntries(
            Map.entry("float", new Kind("float", 1, 0)),
            Map.entry("vec2", new Kind("float", 2, 0)),
            Map.entry("vec3", new Kind("float", 3, 0)),
            Map.entry("vec4", new Kind("float", 4, 0)),
            Map.entry("int", new Kind("int", 1, 0)),
            Map.entry("bool", new Kind("int", 1, 0)),
            Map.entry("ivec2", new Kind("int", 2, 0)),
            Map.entry("ivec3", new Kind("int", 3, 0)),
            Map.entry("ivec4", new Kind("int", 4, 0)),
            Map.entry("mat2", new Kind("matrix2x2", 4, 2)),
            Map.entry("mat3", new Kind("matrix3x3", 9, 3)),
            Map.entry("mat4", new Kind("matrix4x4", 16, 4)));

    /**
     * Shadertoy adapter: iTime, iFrame, iResolution and iMouse are derived
     * from GameTime and the GUI rect, and a generated main() calls mainImage
     * with pixel coordinates inside the rect. A {@code #line} directive after
     * the header keeps error line numbers matching the original file.
     */
    private static final String SHADERTOY_HEADER = """
            #define EQ_GUI_DECLARED
            in vec2 texCoord;
            in vec4 vertexColor;
            uniform vec4 ColorModulator;
            uniform float GameTime;
            uniform vec4 U_GuiRect;
            uniform vec2 U_GuiMouse;
            out vec4 fragColor;
            #define iTime (GameTime * 1200.0)
            #define iTimeDelta 0.016
            #define iFrame int(GameTime * 72000.0)
            #define iResolution vec3(U_GuiRect.zw, 1.0)
            #define iMouse vec4(U_GuiMouse.x - U_GuiRect.x, U_GuiRect.y + U_GuiRect.w - U_GuiMouse.y, 0.0, 0.0)
            """;
    private static final String SHADERTOY_MAIN = """

            void main() {
                vec4 eq_color = vec4(0.0);
                mainImage(eq_color, texCoord * U_GuiRect.zw);
                fragColor = eq_color * vertexColor * ColorModulator;
            }
            """;

    private ShaderSource() {
    }

    private record Kind(String json, int count, int side) {
    }

    /** One uniform declaration, initializer unparsed. */
    private record Declaration(String type, String name, String initializer) {
    }

    /** A declared uniform: its JSON type, component count and default values. */
    public record Declared(String name, String type, int count, float[] defaults) {
    }

    /** Drop comments, so a {@code ;} inside one does not split a declaration. */
    public static String strip(String glsl) {
        return COMMENTS.matcher(glsl).replaceAll(" ");
    }

    /** Uniforms as the file declares them, samplers included; array uniforms are skipped. */
    private static List<Declaration> declarations(String glsl) {
        List<Declaration> found = new ArrayList<>();
        var matcher = UNIFORM.matcher(strip(glsl));
        while (matcher.find()) {
            for (String part : split(matcher.group(2))) {
                var declarator = DECLARATOR.matcher(part.strip());
                // A declarator that has an array suffix, or does not match, is dropped without an
                // error.
                if (declarator.matches() && declarator.group(2) == null) {
                    found.add(new Declaration(matcher.group(1), declarator.group(1), declarator.group(3)));
                }
            }
        }
        return found;
    }

    /** Split {@code a, b, c} at top level only, so a constructor's own commas survive. */
    private static List<String> split(String declarators) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < declarators.length(); i++) {
            char c = declarators.charAt(i);
            // Only parentheses are tracked; a brace or bracket that contains a comma would split
            // at that comma.
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(declarators.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(declarators.substring(start));
        return parts;
    }

    /** The uniforms of known types, in declaration order, with their defaults. */
    public static Map<String, Declared> uniforms(String glsl) {
        Map<String, Declared> found = new LinkedHashMap<>();
        for (Declaration declaration : declarations(glsl)) {
            Kind kind = KINDS.get(declaration.type);
            if (kind != null) {
                // Types not in KINDS, such as samplers, are left out of the result. A repeated
                // name keeps its first position but takes the later definition.
                found.put(declaration.name, new Declared(declaration.name, kind.json, kind.count,
                        defaults(declaration.name, kind, declaration.initializer)));
            }
        }
        return found;
    }

    /** Sampler names in declaration order. */
    public static List<String> samplers(String glsl) {
        return declarations(glsl).stream()
                .filter(declaration -> declaration.type.startsWith("sampler"))
                .map(Declaration::name)
                .toList();
    }

    /**
     * A uniform's default: the numbers of its initializer where it has one,
     * else zero, the identity for matrices, and all ones for ColorModulator.
     * A single number is broadcast across a vector, or along a matrix's
     * diagonal, as GLSL does.
     */
    private static float[] defaults(String name, Kind kind, String initializer) {
        float[] values = new float[kind.count];
        if (initializer == null) {
            if (name.equals("ColorModulator")) {
                java.util.Arrays.fill(values, 1.0f);
            }
            // A matrix with no initializer starts as the identity. Scalars and vectors start at
            // zero, except ColorModulator, which starts at all ones.
            for (int i = 0; i < kind.side; i++) {
                values[i * kind.side + i] = 1.0f;
            }
            return values;
        }
        // The replace is plain substring replacement, so "true" inside a longer identifier is
        // changed too. The identifier pass below then removes any such leftovers.
        String cleaned = initializer.strip().replace("true", "1").replace("false", "0");
        List<Float> numbers = new ArrayList<>();
        // Drop identifiers first, so digits inside names are not read as numbers.
        var matcher = NUMBER.matcher(IDENTIFIER.matcher(cleaned).replaceAll(" "));
        while (matcher.find()) {
            numbers.add(Float.parseFloat(matcher.group()));
        }
        if (numbers.size() == 1 && kind.side > 0) {
            // GLSL fills a matrix's diagonal with the scalar.
            for (int i = 0; i < kind.side; i++) {
                values[i * kind.side + i] = numbers.get(0);
            }
            return values;
        }
        if (numbers.size() == 1) {
            // GLSL broadcasts a single component across a vector.
            java.util.Arrays.fill(values, numbers.get(0));
            return values;
        }
        // Non-numeric expressions such as sin(1.0) are only accepted when exactly 1 or count
        // numbers survive, and those numbers are used as the values.
        if (numbers.size() != kind.count) {
            throw new IllegalArgumentException("uniform " + name + " needs 1 or " + kind.count
                    + " plain numbers in its default, found " + numbers.size() + " in "
                    + initializer.strip() + ". Write every component, such as vec4(0.8, 0.8, 0.8, 1.0)");
        }
        for (int i = 0; i < kind.count; i++) {
            values[i] = numbers.get(i);
        }
        return values;
    }

    /** A ldlib2 pass JSON pairing the fragment with the GUI vertex. */
    public static String json(String fragment, String glsl) {
        Map<String, Declared> declared = uniforms(glsl);
        StringBuilder out = new StringBuilder();
        out.append("{\n  \"vertex\": \"").append(VERTEX).append("\",\n  \"fragment\": \"")
                .append(fragment).append("\",\n  \"samplers\": [");
        List<String> samplers = samplers(glsl);
        for (int i = 0; i < samplers.size(); i++) {
            out.append(i == 0 ? "\n" : ",\n").append("    {\"name\": \"")
                    .append(samplers.get(i)).append("\"}");
        }
        out.append(samplers.isEmpty() ? "]," : "\n  ],").append("\n  \"uniforms\": [\n");

        // ModelViewMat and ProjMat always come first; declared ones are not repeated.
        List<Declared> all = new ArrayList<>();
        // A declared ModelViewMat or ProjMat keeps its own entry, but it is moved to the front of
        // the list.
        for (String matrix : List.of("ModelViewMat", "ProjMat")) {
            all.add(declared.getOrDefault(matrix,
                    new Declared(matrix, "matrix4x4", 16, defaults(matrix, KINDS.get("mat4"), null))));
        }
        declared.values().stream()
                .filter(uniform -> !uniform.name.equals("ModelViewMat") && !uniform.name.equals("ProjMat"))
                .forEach(all::add);

        for (int i = 0; i < all.size(); i++) {
            Declared uniform = all.get(i);
            out.append("    {\"name\": \"").append(uniform.name)
                    .append("\", \"type\": \"").append(uniform.type)
                    .append("\", \"count\": ").append(uniform.count)
                    .append(", \"values\": [");
            for (int v = 0; v < uniform.defaults.length; v++) {
                out.append(v == 0 ? "" : ", ").append(number(uniform.defaults[v]));
            }
            // Commas go between entries only, so the JSON has no trailing comma.
            out.append("]}").append(i + 1 < all.size() ? ",\n" : "\n");
        }
        return out.append("  ]\n}\n").toString();
    }

    /** Whether a fragment is Shadertoy: a mainImage with no main of its own. */
    public static boolean isShadertoy(String glsl) {
        String clean = strip(glsl);
        // The check runs on stripped text, so a main or mainImage that appears only in a comment
        // does not count.
        return clean.contains("mainImage") && !MAIN.matcher(clean).find();
    }

    /** A Shadertoy fragment wrapped with the GUI adapter. */
    public static String shadertoy(String glsl) {
        // The #version line moves to the top; #line keeps the body's numbering.
        var version = VERSION.matcher(glsl);
        String head = "#version 150\n";
        String body = glsl;
        int line = 1;
        if (version.find()) {
            head = version.group().endsWith("\n") ? version.group() : version.group() + "\n";
            body = glsl.substring(0, version.start()) + glsl.substring(version.end());
            // A #version on the first line is removed, so the body now starts at original line 2.
            // A #version further down leaves an earlier line in place, so numbering starts at 1
            // again.
            line = version.start() == 0 ? 2 : 1;
        }
        return head + SHADERTOY_HEADER + "#line " + line + "\n" + body + SHADERTOY_MAIN;
    }

    /** A JSON number: whole values keep one decimal place. */
    private static String number(float value) {
        // The 1e7 limit keeps %.1f from printing large floats with false precision. Those values
        // fall back to Float.toString, for example 1.0E7.
        return value == Math.rint(value) && Math.abs(value) < 1.0e7
                ? String.format(Locale.ROOT, "%.1f", value)
                : Float.toString(value);
    }

    /** A {@code #moj_import <namespace:path>} line. */
    private static final Pattern IMPORT =
            Pattern.compile("^[ \\t]*#[ \\t]*moj_import[ \\t]*<([a-z0-9_.-]+:[^>\\n]+)>[^\\n]*\\n?", Pattern.MULTILINE);

    /** The {@code #version} line, wherever it stands. */
    private static final Pattern VERSION = Pattern.compile("^[ \\t]*#[ \\t]*version[^\\n]*\\n?", Pattern.MULTILINE);

    /**
     * Replace every {@code moj_import} with the resolved file, in place.
     * An id already spliced expands to nothing, so repeats and cycles are
     * skipped; an unresolved one becomes an {@code #error} line.
     */
    public static String expandImports(String glsl, Function<String, Optional<String>> includes) {
        return expand(glsl, includes, new HashSet<>());
    }

    /** Expand imports, then adapt Shadertoy sources. */
    public static String process(String glsl, Function<String, Optional<String>> includes) {
        String expanded = expandImports(glsl, includes);
        return isShadertoy(expanded) ? shadertoy(expanded) : expanded;
    }

    private static String expand(String glsl, Function<String, Optional<String>> includes, Set<String> seen) {
        var matcher = IMPORT.matcher(glsl);
        StringBuilder out = new StringBuilder();
        while (matcher.find()) {
            String id = matcher.group(1).strip();
            String text;
            // The seen set is shared by the whole expansion, so an import is spliced only once
            // even across nested files, and cycles end.
            if (!seen.add(id)) {
                text = "";
            } else {
                text = includes.apply(id)
                        .map(found -> expand(found, includes, seen))
                        .orElse("#error missing import " + id);
            }
            matcher.appendReplacement(out,
                    Matcher.quoteReplacement(text.endsWith("\n") || text.isEmpty() ? text : text + "\n"));
        }
        return matcher.appendTail(out).toString();
    }
}

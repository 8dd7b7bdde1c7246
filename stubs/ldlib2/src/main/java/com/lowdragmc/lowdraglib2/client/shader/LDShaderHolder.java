// Stand-in for LDLib2's LDShaderHolder: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.shader;

import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.io.BufferedReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceProvider;
import org.jetbrains.annotations.Nullable;

/**
 * A core shader ({@code ns:shaders/core/path.vsh} and {@code .fsh}) read through a resource provider:
 * its uniforms, as declared in the sources, keep the values set on them; nothing is compiled.
 */
public class LDShaderHolder {
    private static final Pattern UNIFORM = Pattern.compile("\\buniform\\s+(\\w+)\\s+(\\w+)\\s*;");
    /** Uniform type codes: int vectors 0-3, float vectors 4-7, matrices from 8. */
    private static final Map<String, Integer> TYPES = Map.ofEntries(Map.entry("int", 0), Map.entry("ivec2", 1),
            Map.entry("ivec3", 2), Map.entry("ivec4", 3), Map.entry("float", 4), Map.entry("vec2", 5),
            Map.entry("vec3", 6), Map.entry("vec4", 7), Map.entry("mat2", 8), Map.entry("mat3", 9), Map.entry("mat4", 10));

    /** A declared uniform and its current value. */
    public static class Uniform {
        private final int type;
        private final float[] values;

        Uniform(int type) {
            this.type = type;
            values = new float[getCount()];
        }

        public int getType() {
            return type;
        }

        /** Components: 1-4 for vectors, 4, 9 or 16 for matrices. */
        public int getCount() {
            return type <= 7 ? type % 4 + 1 : (type - 6) * (type - 6);
        }

        public void setSafe(int x, int y, int z, int w) {
            setSafe((float) x, y, z, w);
        }

        public void setSafe(float x, float y, float z, float w) {
            set(new float[] {x, y, z, w});
        }

        public void set(float[] value) {
            System.arraycopy(value, 0, values, 0, Math.min(value.length, values.length));
        }

        public float[] get() {
            return values.clone();
        }
    }

    /** The uniforms of the base (no defines) program. */
    public static class Program {
        private final Map<String, Uniform> uniforms = new LinkedHashMap<>();

        @Nullable
        public Uniform getUniform(String name) {
            return uniforms.get(name);
        }
    }

    public final Identifier location;
    public final VertexFormat format;
    public final Program baseInstance = new Program();
    private final Map<Set<String>, RenderPipeline> variants = new HashMap<>();
    private boolean closed;

    private LDShaderHolder(Identifier location, VertexFormat format) {
        this.location = location;
        this.format = format;
    }

    /** The shader, or null when its fragment source is missing. */
    @Nullable
    public static LDShaderHolder create(ResourceProvider provider, Identifier location, VertexFormat format) {
        String fragment = source(provider, location, ".fsh");
        if (fragment == null) return null;
        var holder = new LDShaderHolder(location, format);
        String vertex = source(provider, location, ".vsh");
        var matcher = UNIFORM.matcher(fragment + "\n" + (vertex == null ? "" : vertex));
        while (matcher.find()) {
            Integer type = TYPES.get(matcher.group(1));
            if (type != null) holder.baseInstance.uniforms.putIfAbsent(matcher.group(2), new Uniform(type));
        }
        return holder;
    }

    /** Like {@link #create}, with failures giving null. */
    @Nullable
    public static LDShaderHolder createSafe(ResourceProvider provider, Identifier location, VertexFormat format) {
        try {
            return create(provider, location, format);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Nullable
    private static String source(ResourceProvider provider, Identifier location, String extension) {
        var resource = provider.getResource(location.withPath(path -> "shaders/core/" + path + extension));
        if (resource.isEmpty()) return null;
        try (BufferedReader reader = resource.get().openAsReader()) {
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new IllegalStateException("cannot read shader " + location + extension, e);
        }
    }

    /** The pipeline of this shader built with the given defines set to 1, made once per set. */
    public RenderPipeline getShaderInstance(Set<String> defines, ResourceProvider provider) {
        return variants.computeIfAbsent(new TreeSet<>(defines), set -> {
            var builder = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
                    .withVertexShader(location.toString())
                    .withFragmentShader(location.toString())
                    .withVertexBinding(0, format)
                    .withLocation(location.withPath(path -> "pipeline/" + path + "/" + String.join("_", set)));
            set.forEach(define -> builder.withShaderDefine(define, 1));
            return builder.build();
        });
    }

    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}

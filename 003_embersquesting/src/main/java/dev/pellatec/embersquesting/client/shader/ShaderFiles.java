package dev.pellatec.embersquesting.client.shader;

import com.lowdragmc.lowdraglib2.client.shader.LDShaderHolder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

import org.jetbrains.annotations.Nullable;

/**
 * Shader files read through the pack system. Core fragments get their imports
 * expanded and Shadertoy sources adapted, and a missing pass JSON is generated
 * from its fragment.
 */
public final class ShaderFiles {

    private static final String CORE = "shaders/core/";
    private static final String INCLUDE = "shaders/include/";

    private ShaderFiles() {
    }

    /** The client resource manager, wrapped. */
    public static ResourceProvider provider() {
        return provider(Minecraft.getInstance().getResourceManager());
    }

    public static ResourceProvider provider(ResourceProvider base) {
        // Processed fragments, shared between a .fsh and its generated .json.
        Map<Identifier, String> processed = new HashMap<>();
        // Only paths under shaders/core/ are changed; every other request goes to the base
        // provider as it is.
        return id -> {
            String path = id.getPath();
            if (!path.startsWith(CORE)) {
                return base.getResource(id);
            }
            // The processed text is built lazily, when the resource is opened, and is cached per
            // id for the life of this provider.
            if (path.endsWith(".fsh")) {
                return base.getResource(id).map(original -> replace(original,
                        () -> processed.computeIfAbsent(id, k -> process(base, original))));
            }
            if (path.endsWith(".json")) {
                // A JSON that already exists is used as it is.
                Optional<Resource> packJson = base.getResource(id);
                if (packJson.isPresent()) {
                    return packJson;
                }
                // For shaders/core/foo.json this gives the name foo and the fragment
                // shaders/core/foo.fsh. The JSON is generated only when that fragment exists.
                String name = path.substring(CORE.length(), path.length() - ".json".length());
                Identifier fsh = id.withPath(CORE + name + ".fsh");
                return base.getResource(fsh).map(original -> replace(original,
                        () -> ShaderSource.json(id.getNamespace() + ":" + name,
                                processed.computeIfAbsent(fsh, k -> process(base, original)))));
            }
            return base.getResource(id);
        };
    }

    /** The raw text of a resource, if present. */
    public static Optional<String> read(ResourceProvider base, Identifier id) {
        return base.getResource(id).map(ShaderFiles::text);
    }

    public static String process(ResourceProvider base, String glsl) {
        return ShaderSource.process(glsl, include -> {
            // Imports resolve under shaders/include/ of their namespace.
            Identifier id = Identifier.tryParse(include);
            return id == null ? Optional.empty()
                    : read(base, id.withPath(INCLUDE + id.getPath()));
        });
    }

    /**
     * Compiles the shader once and closes it again. Null when it builds, else
     * the first error line.
     */
    public static @Nullable String compileError(Identifier id) {
        String full = compileErrorFull(id);
        // An error made of a single line comes back unchanged.
        return full == null ? null : full.split("\n")[0];
    }

    /**
     * The full compile error, newlines intact, or null when it builds.
     * {@code compileError} is its first line.
     */
    public static @Nullable String compileErrorFull(Identifier id) {
        try {
            com.lowdragmc.lowdraglib2.client.shader.LDShaderHolder holder =
                    com.lowdragmc.lowdraglib2.client.shader.LDShaderHolder
                            .create(provider(), id, com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR);
            if (holder == null) return "not found";
            holder.close();
            return null;
        } catch (Throwable e) {
            // Escaped "\n" sequences in the message become real newlines. A null message becomes
            // the text "null".
            return String.valueOf(e.getMessage()).replace("\\n", "\n").stripTrailing();
        }
    }

    private static String process(ResourceProvider base, Resource resource) {
        return process(base, text(resource));
    }

    private static String text(Resource resource) {
        try (BufferedReader reader = resource.openAsReader()) {
            // Every line, including the last, ends with a newline, so spliced imports never run
            // into the next line.
            return reader.lines().collect(Collectors.joining("\n", "", "\n"));
        } catch (IOException e) {
            throw new IllegalStateException("could not read " + resource.sourcePackId() + ": " + e.getMessage(), e);
        }
    }

    private static Resource replace(Resource original, java.util.function.Supplier<String> text) {
        // Same pack source, new content; failures while producing the text
        // surface as IOException when the resource is opened.
        return new Resource(original.source(), () -> {
            try {
                // Processing errors such as a bad uniform default are raised here, when the
                // resource is opened, as IOException.
                return new ByteArrayInputStream(text.get().getBytes(StandardCharsets.UTF_8));
            } catch (RuntimeException e) {
                throw new IOException(String.valueOf(e.getMessage()), e);
            }
        });
    }
}

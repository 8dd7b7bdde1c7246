// Stand-in for Minecraft's PathPackResources: a pack read from a folder (or a zip's root).
package net.minecraft.server.packs;

import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.repository.Pack;
import net.minecraft.server.packs.resources.IoSupplier;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;

public class PathPackResources implements PackResources {
    private final String id;
    private final Path root;

    public PathPackResources(String id, Path root) {
        this.id = id;
        this.root = root;
    }

    @Override public String packId() { return id; }

    /** A file at the pack root, such as pack.mcmeta, or null. */
    public @Nullable InputStream getRootResource(String name) throws IOException {
        Path file = root.resolve(name);
        return Files.isRegularFile(file) ? Files.newInputStream(file) : null;
    }

    @Override
    public @Nullable IoSupplier<InputStream> getResource(PackType type, Identifier id) {
        Path file = root.resolve(type.getDirectory()).resolve(id.getNamespace()).resolve(id.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<Identifier, IoSupplier<InputStream>> output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = base.resolve(path);
        if (!Files.isDirectory(dir)) return;
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).forEach(file -> {
                String relative = base.relativize(file).toString().replace(file.getFileSystem().getSeparator(), "/");
                Identifier id = Identifier.tryBuild(namespace, relative);
                if (id != null) output.accept(id, () -> Files.newInputStream(file));
            });
        } catch (IOException e) {
            // A listing failure throws here; the game logs it and lists nothing more.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> out = new TreeSet<>();
        Path dir = root.resolve(type.getDirectory());
        if (!Files.isDirectory(dir)) return out;
        try (Stream<Path> names = Files.list(dir)) {
            // Invalid namespace folder names are kept here; the game skips them with a warning.
            names.filter(Files::isDirectory).forEach(p -> out.add(p.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out;
    }

    /** Opens the pack at a folder. */
    public record PathResourcesSupplier(Path root) implements Pack.ResourcesSupplier {
        @Override public PackResources openPrimary(PackLocationInfo info) { return new PathPackResources(info.id(), root); }
    }
}

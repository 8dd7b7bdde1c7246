// Stand-in for Fabric Loader's ModContainer: one loaded mod and the folders or jars its files come from.
package net.fabricmc.loader.api;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;

public final class ModContainer {
    private final ModMetadata metadata;
    private final List<Path> rootPaths;

    public ModContainer(ModMetadata metadata, List<Path> rootPaths) {
        this.metadata = metadata;
        this.rootPaths = rootPaths;
    }

    public ModMetadata getMetadata() {
        return metadata;
    }

    public List<Path> getRootPaths() {
        return rootPaths;
    }

    /** The path under the first root that holds it. */
    public Optional<Path> findPath(String file) {
        return rootPaths.stream().map(root -> root.resolve(file)).filter(Files::exists).findFirst();
    }
}

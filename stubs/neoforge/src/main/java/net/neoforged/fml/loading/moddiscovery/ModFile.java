// Stand-in for FML's ModFile: the folders or jars a mod's classes and resources come from.
package net.neoforged.fml.loading.moddiscovery;

import java.nio.file.Path;
import java.util.List;

public record ModFile(List<Path> contentRoots) {
    public Contents getContents() {
        return new Contents(contentRoots);
    }

    public record Contents(List<Path> contentRoots) {
        public List<Path> getContentRoots() {
            return contentRoots;
        }
    }
}

// Stand-in for FML's FMLPaths: folders under the game folder the host names.
package net.neoforged.fml.loading;

import java.nio.file.Path;

public enum FMLPaths {
    CONFIGDIR("config");

    private static Path gameDir = Path.of("").toAbsolutePath();
    private final String relative;

    FMLPaths(String relative) {
        this.relative = relative;
    }

    /** Called by the host before mods load; until then the working folder is the game folder. */
    public static void loadAbsolutePaths(Path root) {
        gameDir = root.toAbsolutePath();
    }

    public Path get() {
        return gameDir.resolve(relative);
    }
}

// Stand-in for Fabric Loader's FabricLoader: the launch the host stands for and the mods it loaded.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();
    private final Map<String, ModContainer> mods = new LinkedHashMap<>();
    private Path gameDir = Path.of("").toAbsolutePath();

    private FabricLoader() {}

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    /** The host adds each mod it loads, before running entry points. */
    public void addMod(ModContainer mod) {
        mods.put(mod.getMetadata().getId(), mod);
    }

    /** The host names the game folder before entry points run; until then it is the working folder. */
    public void setGameDir(Path gameDir) {
        this.gameDir = gameDir.toAbsolutePath();
    }

    public boolean isModLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<ModContainer> getModContainer(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    // The host is a single-player client, launched as a user's game would be.
    public EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    public boolean isDevelopmentEnvironment() {
        return false;
    }
}

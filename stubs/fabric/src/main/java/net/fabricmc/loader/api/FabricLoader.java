// Stand-in for Fabric Loader's FabricLoader: the launch the host stands for and the mods it loaded.
package net.fabricmc.loader.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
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

    /** An instance of each class that a loaded mod's fabric.mod.json names under the key, as other mods ask for theirs. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> entrypoints = new ArrayList<>();
        for (ModContainer mod : mods.values()) {
            Optional<Path> json = mod.findPath("fabric.mod.json");
            if (json.isEmpty()) continue;
            try {
                JsonObject named = JsonParser.parseString(Files.readString(json.get())).getAsJsonObject().getAsJsonObject("entrypoints");
                JsonArray classes = named == null ? null : named.getAsJsonArray(key);
                if (classes == null) continue;
                for (JsonElement name : classes) {
                    // Only plain class names work; Fabric Loader also takes "Class::member"
                    // references and object entries.
                    entrypoints.add(type.cast(Class.forName(name.getAsString()).getDeclaredConstructor().newInstance()));
                }
            } catch (IOException | ReflectiveOperationException e) {
                throw new RuntimeException("Could not create entrypoint " + key + " of " + mod.getMetadata().getId(), e);
            }
        }
        return entrypoints;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    // The host is a single-player client, launched as a user's game would be.
    public EnvType getEnvironmentType() {
        return EnvType.CLIENT;
    }

    /**
     * Fixed false; Fabric Loader returns true when run from a development workspace.
     */
    public boolean isDevelopmentEnvironment() {
        return false;
    }
}

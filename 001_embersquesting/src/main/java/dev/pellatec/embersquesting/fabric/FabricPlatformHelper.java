package dev.pellatec.embersquesting.fabric;

import dev.pellatec.embersquesting.platform.PlatformHelper;

import java.nio.file.Path;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.ModContainer;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

/**
 * Fabric side of the platform calls; it keeps no state and asks FabricLoader afresh on each call.
 */
public class FabricPlatformHelper implements PlatformHelper {

    @Override
    public String getPlatformName() {
        return "Fabric";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return FabricLoader.getInstance().isModLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return FabricLoader.getInstance().isDevelopmentEnvironment();
    }

    @Override
    public boolean isClient() {
        // True on any client, including one running an integrated server.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;
    }

    @Override
    public boolean isServer() {
        // True only on a dedicated server; an integrated server on the client returns false here.
        return FabricLoader.getInstance().getEnvironmentType() == EnvType.SERVER;
    }

    @Override
    public String getModVersion() {
        // Throws through mod() when this mod's container is missing.
        return mod().getMetadata().getVersion().getFriendlyString();
    }

    @Override
    public Path getConfigDir() {
        return FabricLoader.getInstance().getConfigDir();
    }

    /**
     * The first root of the mod that holds the path; on a miss, the path under the first root,
     * which does not exist, so callers must check Files.exists.
     */
    @Override
    public Path getModFile(String path) {
        ModContainer mod = mod();
        return mod.findPath(path).orElseGet(() -> mod.getRootPaths().getFirst().resolve(path));
    }

    /** The player's persisted compound is an attachment Fabric saves with the player and copies on death. */
    @Override
    public CompoundTag persistentData(ServerPlayer player) {
        return player.getAttachedOrCreate(EmbersQuestingFabric.PERSISTED);
    }

    @Override
    public Optional<String> modName(String modId) {
        // Empty when no mod with that id is loaded.
        return FabricLoader.getInstance().getModContainer(modId).map(container -> container.getMetadata().getName());
    }

    /** Fabric has no ports for other mods' resources. */
    @Override
    public boolean supportsResource(String key) {
        return false;
    }

    private static ModContainer mod() {
        // The id must match the mod's own id; orElseThrow raises NoSuchElementException when no
        // container has it.
        return FabricLoader.getInstance().getModContainer("embersquesting").orElseThrow();
    }
}

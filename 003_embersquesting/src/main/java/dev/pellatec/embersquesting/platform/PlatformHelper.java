/*
 * Declares loader-supplied queries about the running platform: mod presence and names, side,
 * version, config and mod file paths, per-player persistent data and resource support.
 */
package dev.pellatec.embersquesting.platform;

import java.nio.file.Path;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;

public interface PlatformHelper {
    static PlatformHelper getInstance() {
        return PlatformHelperImpl.INSTANCE;
    }

    String getPlatformName();

    boolean isModLoaded(String modId);

    boolean isDevelopmentEnvironment();

    boolean isClient();

    boolean isServer();

    String getModVersion();

    Path getConfigDir();

    Path getModFile(String modId);

    CompoundTag persistentData(ServerPlayer player);

    Optional<String> modName(String modId);

    boolean supportsResource(String key);

    /**
     * The default passes only the player whom the server reports as its singleplayer owner.
     */
    default boolean opensFiles(ServerPlayer player) {
        return player.level().getServer().isSingleplayerOwner(player.nameAndId());
    }
}

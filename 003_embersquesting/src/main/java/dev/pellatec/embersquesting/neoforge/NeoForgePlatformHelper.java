/*
 * NeoForge backing for the platform hooks: loader queries go through ModList and FMLEnvironment,
 * bundled resources are located inside the mod's own file, per-player data lives in a nested tag,
 * and resource keys are filtered by kind. The jar FileSystem is opened lazily by the first jar
 * lookup in getModFile and is held in a field for reuse.
 */
package dev.pellatec.embersquesting.neoforge;

import dev.pellatec.embersquesting.platform.PlatformHelper;
import dev.pellatec.embersquesting.quest.ResourceKinds;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

public class NeoForgePlatformHelper implements PlatformHelper {

    /**
     * Null until a jar root is first probed; once opened it is returned for every later jar root,
     * whatever path is passed.
     */
    private FileSystem jar;

    @Override
    public String getPlatformName() {
        return "NeoForge";
    }

    @Override
    public boolean isModLoaded(String modId) {
        return ModList.get().isLoaded(modId);
    }

    @Override
    public boolean isDevelopmentEnvironment() {
        return !FMLEnvironment.isProduction();
    }

    @Override
    public boolean isClient() {
        return FMLEnvironment.getDist().isClient();
    }

    @Override
    public boolean isServer() {
        // Only a dedicated server counts, so the integrated server inside a client returns false.
        return FMLEnvironment.getDist().isDedicatedServer();
    }

    @Override
    public String getModVersion() {
        // The mod id is fixed here and in getModFile, so both describe this mod's own file.
        return ModList.get().getModFileById("embersquesting").versionString();
    }

    @Override
    public Path getConfigDir() {
        return FMLPaths.CONFIGDIR.get();
    }

    @Override
    public Path getModFile(String path) {
        var mod = ModList.get().getModFileById("embersquesting").getFile();
        // Kept so a miss still returns a concrete, non-existent path rather than null, provided at
        // least one root exists.
        Path firstMiss = null;
        for (Path root : mod.getContents().getContentRoots()) {
            // Directory roots (development layouts) resolve directly; jar
            // roots are opened as a FileSystem and probed for the internal path.
            Path candidate = Files.isDirectory(root) ? root.resolve(path) : jar(root).getPath(path);
            if (Files.exists(candidate)) {
                return candidate;
            }
            if (firstMiss == null) {
                firstMiss = candidate;
            }
        }
        // On a miss, report the path probed under the first content root
        return firstMiss;
    }

    private FileSystem jar(Path root) {
        if (jar == null) {
            try {
                jar = FileSystems.newFileSystem(root);
            } catch (IOException e) {
                // Wrapping as unchecked lets getModFile keep a signature with no checked
                // exception.
                throw new UncheckedIOException(e);
            }
        }
        return jar;
    }

    @Override
    public CompoundTag persistentData(ServerPlayer player) {
        CompoundTag root = player.getPersistentData();
        // A missing entry, or one holding a non-compound value, falls through and is replaced by
        // an empty compound.
        if (root.get("PlayerPersisted") instanceof CompoundTag persisted) {
            return persisted;
        }
        CompoundTag fresh = new CompoundTag();
        // Attaching before returning means the caller's writes land in the player's persistent
        // data.
        root.put("PlayerPersisted", fresh);
        return fresh;
    }

    @Override
    public Optional<String> modName(String modId) {
        // Yields an empty Optional when no container is registered under that id.
        return ModList.get().getModContainerById(modId)
                .map(container -> container.getModInfo().getDisplayName());
    }

    /**
     * The kinds NeoForge has capability ports for: Ars Nouveau's source, Botania's mana and
     * Mekanism's chemicals. A key's variant, if any, doesn't matter.
     */
    @Override
    public boolean supportsResource(String key) {
        // The set is rebuilt on each call, and only the kind derived from the key is compared
        // against the three ids.
        return Set.of(ResourceKinds.SOURCE.id(), ResourceKinds.MANA.id(), ResourceKinds.CHEMICAL.id())
                .contains(ResourceKinds.kind(key));
    }
}

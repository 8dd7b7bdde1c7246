// Stand-in for Minecraft's FolderRepositorySource: offers each pack folder (one with a pack.mcmeta) in a folder as "file/<name>".
package net.minecraft.server.packs.repository;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.stream.Stream;
import net.minecraft.SharedConstants;
import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.PackLocationInfo;
import net.minecraft.server.packs.PackSelectionConfig;
import net.minecraft.server.packs.PackType;
import net.minecraft.server.packs.PathPackResources;

public class FolderRepositorySource implements RepositorySource {
    private final Path folder;
    private final PackType type;
    private final PackSource source;

    public FolderRepositorySource(Path folder, PackType type, PackSource source) {
        this.folder = folder;
        this.type = type;
        this.source = source;
    }

    @Override
    public void loadPacks(Consumer<Pack> consumer) {
        if (!Files.isDirectory(folder)) return;
        try (Stream<Path> entries = Files.list(folder)) {
            // Zip files are skipped here, while the game also offers them as packs.
            for (Path dir : entries.filter(Files::isDirectory).sorted().toList()) {
                String name = dir.getFileName().toString();
                PackLocationInfo info = new PackLocationInfo("file/" + name, Component.literal(name), source, Optional.empty());
                Pack.ResourcesSupplier resources = new PathPackResources.PathResourcesSupplier(dir);
                Pack.Metadata meta = Pack.readPackMetadata(info, resources, SharedConstants.getCurrentVersion().packVersion(type), type);
                if (meta != null) consumer.accept(new Pack(info, resources, meta, new PackSelectionConfig(false, Pack.Position.TOP, false)));
            }
        } catch (IOException e) {
            // A listing failure throws here; the game logs it and offers no packs from the folder.
            throw new UncheckedIOException(e);
        }
    }
}

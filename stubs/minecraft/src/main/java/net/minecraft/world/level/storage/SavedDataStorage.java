// Stand-in for Minecraft's saved data storage: each SavedDataType lives in <world>/data/<namespace>/<path>.dat as gzipped NBT.
package net.minecraft.world.level.storage;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jetbrains.annotations.Nullable;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

public class SavedDataStorage {
    /** The data version saves are stamped with. */
    private static final int DATA_VERSION = 4671;
    private final Path dataFolder;
    private final DynamicOps<Tag> ops;
    private final Map<SavedDataType<?>, SavedData> cache = new HashMap<>();

    public SavedDataStorage(Path dataFolder, HolderLookup.Provider registries) {
        this.dataFolder = dataFolder;
        this.ops = registries.createSerializationContext(NbtOps.INSTANCE);
    }

    private Path file(SavedDataType<?> type) {
        return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat");
    }

    /** The loaded data, read from its file on first use; null when there is no file. */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> @Nullable T get(SavedDataType<T> type) {
        SavedData data = cache.get(type);
        if (data == null && !cache.containsKey(type)) {
            data = read(type);
            cache.put(type, data);
        }
        return (T) data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) { cache.put(type, data); }

    private <T extends SavedData> @Nullable T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            Tag data = readTagFromDisk(file, null, DATA_VERSION).get("data");
            // Bad data throws here; Minecraft logs the error and treats the data as absent.
            return data == null ? null : type.codec().parse(ops, data).getOrThrow();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Reads a gzipped NBT file. */
    public CompoundTag readTagFromDisk(Path file, @Nullable Object fixType, int version) throws IOException {
        // Ignores fixType and version, so nothing is upgraded, unlike Minecraft, which data-fixes
        // older saves.
        return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
    }

    /** Writes every dirty data to its file as {"data": ..., "DataVersion": ...}. */
    @SuppressWarnings("unchecked")
    public void saveAndJoin() {
        // Writes on the calling thread; Minecraft queues the writes and waits for them.
        cache.forEach((type, data) -> {
            if (data == null || !data.isDirty()) return;
            Tag encoded = ((SavedDataType<SavedData>) type).codec().encodeStart(ops, data).getOrThrow();
            CompoundTag root = new CompoundTag();
            root.put("data", encoded);
            root.putInt("DataVersion", DATA_VERSION);
            try {
                Path file = file(type);
                Files.createDirectories(file.getParent());
                NbtIo.writeCompressed(root, file);
                data.setDirty(false);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        });
    }
}

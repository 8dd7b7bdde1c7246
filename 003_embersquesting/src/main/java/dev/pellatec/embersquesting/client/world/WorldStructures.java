/*
 * Loads structure files from the client's resource packs by id and turns their NBT into a
 * Structure of non-air block parts shifted to start at the origin. get returns a cached result
 * when one exists; otherwise load reads the gzip-compressed file and hands its root tag to parse.
 * Only successful loads are stored, so a missing or broken file is read again on every call.
 */
package dev.pellatec.embersquesting.client.world;

import dev.pellatec.embersquesting.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Reads structure {@code .nbt} files out of the resource packs and caches them by id.
 */
public final class WorldStructures {
    private static final Map<String, Structure> CACHE = new ConcurrentHashMap<>();

    /**
     * nbt and client hold the entry's "nbt" and "client" compounds, or null when absent; pos is
     * relative to the lowest corner.
     */
    public record Part(BlockPos pos, BlockState state, @Nullable CompoundTag nbt, @Nullable CompoundTag client) {}

    /**
     * The sizes span the non-air parts inclusively, and unknown holds palette names missing from
     * the block registry.
     */
    public record Structure(int sizeX, int sizeY, int sizeZ, List<Part> parts, Set<String> unknown) {}

    private WorldStructures() {}

    @Nullable
    public static Structure get(String id) {
        Structure cached = CACHE.get(id);
        if (cached != null) return cached;
        Structure loaded = load(id).orElse(null);
        // A failed load returns null without being cached.
        if (loaded != null) CACHE.put(id, loaded);
        return loaded;
    }

    /**
     * After this, each id is read from the resources again on its next get.
     */
    public static void clear() { CACHE.clear(); }

    private static Optional<Structure> load(String id) {
        // tryParse gives null for a malformed id, which is then treated like a missing resource.
        Identifier location = Identifier.tryParse(id);
        try {
            Optional<Resource> resource = location == null ? Optional.empty()
                : Minecraft.getInstance().getResourceManager().getResource(location);
            if (resource.isEmpty()) return Optional.empty();
            try (InputStream in = resource.get().open()) {
                // unlimitedHeap places no size limit on the NBT read.
                return Optional.of(parse(NbtIo.readCompressed(in, NbtAccounter.unlimitedHeap())));
            }
        } catch (IOException | RuntimeException e) {
            Constants.LOGGER.warn("Could not read the world structure {}", id, e);
            return Optional.empty();
        }
    }

    public static Structure parse(CompoundTag tag) {
        ListTag palette = tag.contains("palettes")
            ? tag.getListOrEmpty("palettes").getListOrEmpty(0) // only the first palette is used
            : tag.getListOrEmpty("palette");

        List<BlockState> states = new ArrayList<>();
        Set<String> unknown = new LinkedHashSet<>();
        for (int i = 0; i < palette.size(); i++) {
            String name = palette.getCompoundOrEmpty(i).getStringOr("Name", "");
            Identifier block = Identifier.tryParse(name);
            // An unknown name is still passed to readBlockState, so each palette entry keeps one
            // state and the block indexes stay aligned.
            if (block == null || !BuiltInRegistries.BLOCK.containsKey(block)) unknown.add(name);
            states.add(NbtUtils.readBlockState(BuiltInRegistries.BLOCK, palette.getCompoundOrEmpty(i)));
        }

        List<Part> parts = new ArrayList<>();
        ListTag blocks = tag.getListOrEmpty("blocks");
        for (int i = 0; i < blocks.size(); i++) {
            CompoundTag entry = blocks.getCompoundOrEmpty(i);
            ListTag pos = entry.getListOrEmpty("pos");
            int index = entry.getIntOr("state", 0);
            // Entries are dropped if their state index falls outside the palette, their pos lacks
            // exactly three numbers, or their state is air; a missing state reads as 0.
            if (index < 0 || index >= states.size() || pos.size() != 3 || states.get(index).isAir()) continue;
            parts.add(new Part(
                new BlockPos(pos.getIntOr(0, 0), pos.getIntOr(1, 0), pos.getIntOr(2, 0)),
                states.get(index),
                entry.getCompound("nbt").orElse(null),
                entry.getCompound("client").orElse(null)));
        }
        // With no parts, all three sizes are zero.
        if (parts.isEmpty()) return new Structure(0, 0, 0, List.of(), Set.copyOf(unknown));

        // Shift the parts so the smallest corner sits at the origin.
        BlockPos min = parts.getFirst().pos();
        BlockPos max = min;
        for (Part part : parts) {
            min = BlockPos.min(min, part.pos());
            max = BlockPos.max(max, part.pos());
        }
        BlockPos shift = min;
        List<Part> shifted = parts.stream()
            .map(part -> new Part(part.pos().subtract(shift), part.state(), part.nbt(), part.client()))
            .toList();
        // Sizes count both ends: parts at x 3 and 5 shift to 0 and 2 and give sizeX 3.
        return new Structure(max.getX() - min.getX() + 1, max.getY() - min.getY() + 1, max.getZ() - min.getZ() + 1,
            shifted, Set.copyOf(unknown));
    }
}

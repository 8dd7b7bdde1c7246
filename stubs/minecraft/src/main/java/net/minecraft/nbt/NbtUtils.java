// Stand-in for Minecraft's NbtUtils: partial tag matching and block states read from structure NBT.
package net.minecraft.nbt;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    /** True when every entry of expected is in actual; with partialLists, list elements match as a subset. */
    public static boolean compareNbt(Tag expected, Tag actual, boolean partialLists) {
        if (expected == actual || expected == null) return true;
        if (actual == null || expected.getClass() != actual.getClass()) return false;
        if (expected instanceof CompoundTag want && actual instanceof CompoundTag have) {
            if (have.size() < want.size()) return false;
            for (String key : want.keySet()) {
                if (!compareNbt(want.get(key), have.get(key), partialLists)) return false;
            }
            return true;
        }
        if (expected instanceof ListTag want && actual instanceof ListTag have && partialLists) {
            if (want.isEmpty()) return have.isEmpty();
            if (have.size() < want.size()) return false;
            for (Tag element : want) {
                if (have.stream().noneMatch(candidate -> compareNbt(element, candidate, true))) return false;
            }
            return true;
        }
        return expected.equals(actual);
    }

    /** A palette entry's state; an unknown block reads as air and unknown properties are skipped. */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        var name = tag.getString("Name").map(Identifier::tryParse);
        if (name.isEmpty() || name.get() == null) return Blocks.AIR.defaultBlockState();
        var block = blocks.get(ResourceKey.create(Registries.BLOCK, name.get()));
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().value().defaultBlockState();
        CompoundTag properties = tag.getCompoundOrEmpty("Properties");
        for (String key : properties.keySet()) {
            Property<?> property = block.get().value().getStateDefinition().getProperty(key);
            if (property != null) state = with(state, property, properties.getStringOr(key, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        // A value the property does not know keeps the earlier state without a word here; the
        // game's NbtUtils logs a warning for it first.
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}

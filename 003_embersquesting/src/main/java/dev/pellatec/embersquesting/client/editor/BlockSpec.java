package dev.pellatec.embersquesting.client.editor;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

/**
 * A block or block tag id with props and nbt, in the block state argument syntax.
 */
public record BlockSpec(String id, boolean tag, Map<String, String> props, String nbt) {
    /** Append props to {@code id} as {@code [key=value,...]}. */
    public static String of(String id, Map<String, String> props) {
        // Props join in map order; with stairs and facing=east,half=top this makes
        // "minecraft:oak_stairs[facing=east,half=top]".
        return props.isEmpty() ? id
                : id + props.entrySet().stream()
                        .map(e -> e.getKey() + "=" + e.getValue())
                        .collect(Collectors.joining(",", "[", "]"));
    }

    /** Capture a placed state: its id, and every property that differs from the default. */
    public static String of(BlockState state) {
        var props = new LinkedHashMap<String, String>();
        // Only non-default values are written, keeping the text short while it still parses back
        // to the same state.
        var plain = state.getBlock().defaultBlockState();
        for (var property : state.getProperties()) {
            if (!state.getValue(property).equals(plain.getValue(property)))
                props.put(property.getName(), name(state, property));
        }
        return of(BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString(), props);
    }

    /** The parsed spec, or {@code null} if {@code text} doesn't parse. */
    public static @Nullable BlockSpec parse(String text) {
        try {
            // The true argument lets the text name a tag with "#" as well as nbt; each parse
            // result maps to a spec with the tag flag set to match.
            return BlockStateParser.parseForTesting(BuiltInRegistries.BLOCK, text, true)
                    .map(block -> new BlockSpec(
                            BuiltInRegistries.BLOCK.getKey(block.blockState().getBlock()).toString(), false,
                            names(block.blockState(), block.properties()),
                            block.nbt() == null ? "" : block.nbt().toString()),
                            tag -> new BlockSpec(
                                    tag.tag().unwrapKey().map(key -> key.location().toString()).orElse(""), true,
                                    new LinkedHashMap<>(tag.vagueProperties()),
                                    tag.nbt() == null ? "" : tag.nbt().toString()));
        } catch (CommandSyntaxException e) {
            // Text that fails to parse gives null, not an exception.
            return null;
        }
    }

    public String text() {
        // Rebuilds the parseable text with "#" for tags and nbt appended last, as the block state
        // argument syntax needs.
        return of(tag ? "#" + id : id, props) + nbt;
    }

    /** The block, or {@code null} for tags and unknown ids. */
    public @Nullable Block block() {
        // An id that fails to parse or is not registered gives null.
        return tag ? null : BuiltInRegistries.BLOCK.getOptional(Identifier.tryParse(id)).orElse(null);
    }

    /** Names of only the properties the text gave. */
    private static Map<String, String> names(BlockState state, Map<Property<?>, Comparable<?>> given) {
        var out = new LinkedHashMap<String, String>();
        for (var property : state.getProperties()) {
            // Leaves out properties the text did not set, even those its parsed state fills with
            // defaults.
            if (given.containsKey(property)) out.put(property.getName(), name(state, property));
        }
        return out;
    }

    private static <T extends Comparable<T>> String name(BlockState state, Property<T> property) {
        // The property's own name for the value, as written in block state text, such as "east"
        // for a facing.
        return property.getName(state.getValue(property));
    }
}

/*
 * Describes which block state a guide expects and checks placed states against it. A key comes
 * either from block-state text, where a tag key displays its first block with the listed
 * properties applied, or from a live state with play-changing properties dropped. matches tests
 * block or tag membership first, then each listed property after mapping the wanted values through
 * the given rotation.
 */
package dev.pellatec.embersquesting.quest.content;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.commands.arguments.blocks.BlockStateParser;
import net.minecraft.core.HolderSet;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

import org.jetbrains.annotations.Nullable;

public record GuideKey(BlockState shown, @Nullable HolderSet<Block> tag, Map<String, String> props, @Nullable CompoundTag nbt) {
    // Properties that change during play and are left out of an exact key
    private static final Set<String> VOLATILE = Set.of("distance", "persistent", "waterlogged", "power", "powered", "lit", "age", "snowy", "note", "triggered", "moisture", "occupied", "open", "has_book", "has_record");

    public static @Nullable GuideKey parse(String text) {
        try {
            // Block text keeps its exact state and every written property. Tag text needs at least
            // one block in the tag, so an empty tag yields null, as does any syntax error.
            return BlockStateParser.parseForTesting(BuiltInRegistries.BLOCK, text, true).map(block -> new GuideKey(block.blockState(), null, names(block.properties()), block.nbt()), tag -> tag.tag().stream().findFirst().map(first -> new GuideKey(with(first.value().defaultBlockState(), tag.vagueProperties()), tag.tag(), tag.vagueProperties(), tag.nbt())).orElse(null));
        } catch (CommandSyntaxException e) {
            return null;
        }
    }

    public static GuideKey exact(BlockState state) {
        Map<String, String> props = new LinkedHashMap<>();
        state.getValues().forEach(value -> props.put(value.property().getName(), value.valueName()));
        // With lit removed, a key taken from a lit furnace does not compare lit when matching.
        props.keySet().removeAll(VOLATILE);
        return new GuideKey(state, null, props, null);
    }

    public BlockState shown(Rotation rotation) {
        return shown.rotate(rotation);
    }

    public boolean matches(BlockState state, Rotation rotation) {
        // With a tag, any block in it passes; without one, only the shown block does.
        if (tag != null ? !state.is(tag) : !state.is(shown.getBlock())) return false;
        // Applying props to the candidate block's default state gives a state of that block to
        // rotate. Names the block lacks are skipped here but rejected in the loop.
        BlockState listed = with(state.getBlock().defaultBlockState(), props);
        BlockState want = listed.rotate(rotation);
        for (String name : props.keySet()) {
            var property = state.getBlock().getStateDefinition().getProperty(name);
            if (property == null) return false;
            // Only the rotated properties that this listed property actually affects must match
            BlockState other = flip(listed, property).rotate(rotation);
            for (var rotated : want.getProperties()) {
                if (!want.getValue(rotated).equals(other.getValue(rotated)) && !state.getValue(rotated).equals(want.getValue(rotated))) return false;
            }
        }
        return true;
    }

    /**
     * Picks the first other allowed value; a single-valued property returns the state unchanged
     * and so constrains nothing.
     */
    private static <T extends Comparable<T>> BlockState flip(BlockState state, Property<T> property) {
        T value = state.getValue(property);
        return property.getPossibleValues().stream().filter(v -> !v.equals(value)).findFirst().map(v -> state.setValue(property, v)).orElse(state);
    }

    private static Map<String, String> names(Map<Property<?>, Comparable<?>> values) {
        Map<String, String> props = new LinkedHashMap<>();
        values.forEach((property, value) -> props.put(property.getName(), name(property, value)));
        return props;
    }

    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        return property.getName((T) value);
    }

    /**
     * Unknown names are skipped, and the helper below leaves the state as it is for values that
     * fail to parse.
     */
    private static BlockState with(BlockState state, Map<String, String> props) {
        for (var entry : props.entrySet()) {
            var property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property != null) state = with(state, property, entry.getValue());
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String value) {
        return property.getValue(value).map(v -> state.setValue(property, v)).orElse(state);
    }
}

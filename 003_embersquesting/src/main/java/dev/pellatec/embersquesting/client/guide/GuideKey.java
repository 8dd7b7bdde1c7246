package dev.pellatec.embersquesting.client.guide;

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

/**
 * What a guide cube asks for: one block or a block tag, and the properties that have to match.
 *
 * @param shown the state drawn for the cube
 * @param tag   what the cube accepts, instead of one block
 * @param props properties whose value matters, by name
 * @param nbt   the block entity data given with the block, if any
 */
public record GuideKey(BlockState shown, @Nullable HolderSet<Block> tag, Map<String, String> props,
                       @Nullable CompoundTag nbt) {

    /**
     * These properties change during normal play, so an exact capture does not require them to
     * match.
     */
    private static final Set<String> VOLATILE = Set.of("distance", "persistent", "waterlogged", "power",
            "powered", "lit", "age", "snowy", "note", "triggered", "moisture", "occupied", "open",
            "has_book", "has_record");

    /** Parses a block state or block tag as commands write them; null when the text does not parse. */
    @Nullable
    public static GuideKey parse(String text) {
        try {
            // A tag is shown by its first member's default state with the given properties; an
            // empty tag gives null.
            return BlockStateParser.parseForTesting(BuiltInRegistries.BLOCK.asLookup(), text, true).map(
                            block -> new GuideKey(block.blockState(), null, names(block.properties()), block.nbt()),
                            tag -> tag.tag().stream().findFirst().<GuideKey>map(
                                    first -> new GuideKey(
                                            with(first.value().defaultBlockState(), tag.vagueProperties()),
                                            tag.tag(), tag.vagueProperties(), tag.nbt()
                                    )).orElse(null));
        } catch (CommandSyntaxException e) {
            return null;
        }
    }

    public static GuideKey exact(BlockState state) {
        Map<String, String> props = names(state.getValues());
        // The captured state is still shown as captured; only the properties it must match are
        // reduced.
        props.keySet().removeAll(VOLATILE);
        return new GuideKey(state, null, props, null);
    }

    public BlockState shown(Rotation rotation) {
        return shown.rotate(rotation);
    }

    /**
     * Whether {@code state} is the block or tag asked for and, with the cube turned by
     * {@code rotation}, agrees on every property the listed ones decide.
     */
    public boolean matches(BlockState state, Rotation rotation) {
        // A tag key accepts any member block; otherwise only the exact block shown.
        if (tag != null ? !state.is(tag) : !state.is(shown.getBlock())) {
            return false;
        }
        // The listed properties on this block's default state, then turned with the plan.
        BlockState listed = with(state.getBlock().defaultBlockState(), props);
        BlockState want = listed.rotate(rotation);
        for (String name : props.keySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(name);
            if (property == null) {
                // A listed property the block lacks means the block cannot satisfy the key.
                return false;
            }
            // Changing this property and turning shows which turned properties it decides.
            BlockState other = flip(listed, property).rotate(rotation);
            for (Property<?> rotated : want.getProperties()) {
                // Only properties the listed one changes have to agree.
                if (want.getValue(rotated).equals(other.getValue(rotated))) {
                    continue;
                }
                if (!state.getValue(rotated).equals(want.getValue(rotated))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static <T extends Comparable<T>> BlockState flip(BlockState state, Property<T> property) {
        // Any value other than the current one.
        T value = state.getValue(property);
        // A property with one possible value returns the state unchanged, so it decides no turned
        // property.
        return property.getPossibleValues().stream().filter(v -> !v.equals(value)).findFirst()
                .map(v -> state.setValue(property, v)).orElse(state);
    }

    private static Map<String, String> names(Map<Property<?>, Comparable<?>> values) {
        Map<String, String> props = new LinkedHashMap<>();
        values.forEach((property, value) -> props.put(property.getName(), name(property, value)));
        return props;
    }

    private static <T extends Comparable<T>> String name(Property<T> property, Comparable<?> value) {
        // The value comes from this property's own state.
        return property.getName((T) value);
    }

    /** {@code state} with {@code props} set; any that do not apply are left as they were. */
    private static BlockState with(BlockState state, Map<String, String> props) {
        for (Map.Entry<String, String> entry : props.entrySet()) {
            Property<?> property = state.getBlock().getStateDefinition().getProperty(entry.getKey());
            if (property != null) {
                // Unknown names and values that do not parse are skipped rather than rejected.
                state = with(state, property, entry.getValue());
            }
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> property, String raw) {
        return property.getValue(raw).map(value -> state.setValue(property, value)).orElse(state);
    }

    @Nullable
    public HolderSet<Block> tag() {
        return tag;
    }

    @Nullable
    public CompoundTag nbt() {
        return nbt;
    }
}

package dev.pellatec.embersquesting.quest.tasks;

import com.mojang.serialization.Codec;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * A block, or a tag of them ({@code #}), with optional {@code [state=value]} filters —
 * {@code minecraft:wheat[age=7]} is ripe wheat. Codecs store this string and check only its syntax.
 */
public final class BlockRef {
    /**
     * State filters must be a bracketed, comma-separated list of lowercase key=value pairs
     * reaching the end of the string.
     */
    private static final java.util.regex.Pattern PROPS = java.util.regex.Pattern.compile("\\[[a-z0-9_]+=[a-z0-9_]+(,[a-z0-9_]+=[a-z0-9_]+)*]");

    public static final Codec<String> CODEC = Codec.STRING.validate(ref -> {
        int at = ref.indexOf('[');
        // Everything from the first '[' must match the filter syntax, so text after a closing
        // bracket is rejected.
        if (at >= 0 && !PROPS.matcher(ref.substring(at)).matches())
            return com.mojang.serialization.DataResult.error(() -> "Bad block state in " + ref);
        String id = id(ref);
        // Only the id is checked for syntax; whether the block or tag exists is not checked, and
        // the original string is kept unchanged.
        return Identifier.read(id.startsWith("#") ? id.substring(1) : id).map(r -> ref);
    });

    private BlockRef() {
    }

    /**
     * The part that names which block, without the state filters.
     */
    public static String id(String ref) {
        int at = ref.indexOf('[');
        return at < 0 ? ref : ref.substring(0, at);
    }

    /**
     * Whether the block state is one the ref asks for, state filters included.
     */
    public static boolean matches(String ref, BlockState state) {
        String id = id(ref);
        boolean block = id.startsWith("#")
                ? state.is(TagKey.create(Registries.BLOCK, Identifier.parse(id.substring(1))))
                : BuiltInRegistries.BLOCK.getKey(state.getBlock()).equals(Identifier.parse(id));
        // With no filters the block or tag test alone decides.
        if (!block || id.length() == ref.length()) return block;
        // Strips the surrounding brackets; e.g. "minecraft:wheat[age=7]" gives the single filter
        // "age=7".
        for (String filter : ref.substring(id.length() + 1, ref.length() - 1).split(",")) {
            String[] kv = filter.split("=");
            Property<?> property = state.getBlock().getStateDefinition().getProperty(kv[0]);
            // A property the block does not have fails the match rather than being ignored.
            if (property == null || !value(state, property).equals(kv[1])) return false;
        }
        return true;
    }

    /**
     * The block's name, with any state filters appended.
     */
    public static Component name(String ref) {
        String id = id(ref);
        Component name = Names.named("block", id);
        // Filters are shown verbatim after the name, brackets included.
        return id.length() == ref.length() ? name : Component.empty().append(name).append(ref.substring(id.length()));
    }

    /**
     * The block's own item to show for it — empty for {@code #} refs and blocks without one.
     */
    public static ItemStack icon(String ref) {
        String id = id(ref);
        return id.startsWith("#") ? ItemStack.EMPTY
                : BuiltInRegistries.BLOCK.getOptional(Identifier.parse(id)).map(ItemStack::new).orElse(ItemStack.EMPTY);
    }

    private static <T extends Comparable<T>> String value(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}

package dev.pellatec.embersquesting.quest.text;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.TagParser;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

/**
 * An item as quest text and icons name it: an id, a count and the item's components in SNBT. As a
 * spec string the components follow the id directly, e.g. {@code minecraft:stick{"minecraft:damage":3}}.
 */
public record ItemRef(String item, int count, String nbt) {

    /** Splits a spec into its id and components, giving the ref the count passed in. */
    public static ItemRef parse(String spec, int count) {
        // Only the first brace splits: "minecraft:stick{a:1}" gives id "minecraft:stick" and nbt
        // "{a:1}", with any later braces kept in the nbt; no brace gives an empty nbt.
        int brace = spec.indexOf('{');
        return brace < 0 ? new ItemRef(spec.trim(), count, "")
                : new ItemRef(spec.substring(0, brace).trim(), count, spec.substring(brace).trim());
    }

    /** The spec's id with any components cut off; a tag or texture spec passes through. */
    public static String id(String spec) {
        // Only the id is read, so the count passed here has no effect.
        return parse(spec, 1).item;
    }

    /**
     * The item with the given components, or empty where the item is unknown or the components
     * don't decode for it.
     */
    public static Optional<ItemStack> withComponents(Identifier item, int count, CompoundTag components,
            HolderLookup.Provider registries) {
        // Unknown items give empty here rather than being left to the stack codec.
        if (BuiltInRegistries.ITEM.getOptional(item).isEmpty()) {
            return Optional.empty();
        }
        // Read as a whole saved stack, so the components decode against the item they sit on.
        CompoundTag tag = new CompoundTag();
        tag.putString("id", item.toString());
        tag.putInt("count", count);
        tag.put("components", components);
        // result drops the error, so components that don't decode give empty.
        return ItemStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag).result();
    }

    /** The spec a stack saves as: its id, then its changed components in SNBT where it has any. */
    public static Optional<String> saved(ItemStack stack, RegistryAccess registries) {
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // A stack with no changed components saves as its bare id without being encoded.
        if (stack.getComponentsPatch().isEmpty()) {
            return Optional.of(id);
        }
        // A stack whose components can't be written has no spec.
        return ItemStack.CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), stack.copyWithCount(1))
                .result()
                .map(tag -> tag instanceof CompoundTag saved ? saved.getCompoundOrEmpty("components") : new CompoundTag())
                .map(components -> components.isEmpty() ? id : id + components);
    }

    /** The stack's spec, or its bare id where its components can't be written. */
    public static String spec(ItemStack stack, RegistryAccess registries) {
        return saved(stack, registries).orElseGet(() -> BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
    }

    /** The stack this names; the bare item where the components don't apply, empty for an unknown item. */
    public ItemStack stack(HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(item);
        // An unparsable id or unknown item gives EMPTY, and EMPTY is returned whatever the
        // components say.
        ItemStack bare = id == null ? ItemStack.EMPTY
                : BuiltInRegistries.ITEM.getOptional(id).map(i -> new ItemStack(i, count)).orElse(ItemStack.EMPTY);
        if (bare.isEmpty() || nbt.isBlank()) {
            return bare;
        }
        // Components that don't parse or don't decode fall back to the bare stack, which keeps the
        // count.
        return components().flatMap(tag -> withComponents(id, count, tag, registries)).orElse(bare);
    }

    /** Whether the item is known and its components, if any, decode for it. */
    public boolean applies(HolderLookup.Provider registries) {
        Identifier id = Identifier.tryParse(item);
        if (id == null || BuiltInRegistries.ITEM.getOptional(id).isEmpty()) {
            return false;
        }
        // Blank components always apply; otherwise they must both parse as SNBT and decode for
        // this item.
        return nbt.isBlank() || components().flatMap(tag -> withComponents(id, count, tag, registries)).isPresent();
    }

    private Optional<CompoundTag> components() {
        try {
            // The whole string must be one compound, so trailing text after the closing brace
            // makes it fail.
            return Optional.of(TagParser.parseCompoundFully(nbt));
        } catch (CommandSyntaxException e) {
            return Optional.empty();
        }
    }
}

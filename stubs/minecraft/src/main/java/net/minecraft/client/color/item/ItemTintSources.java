// Stand-in for Minecraft's ItemTintSources: the registry of item tint source types (named by a mixin accessor), and their codec.
package net.minecraft.client.color.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

/**
 * No built-in tint types are registered here, unlike Minecraft.
 */
public final class ItemTintSources {
    // The types by id; Fabric mods reach it through an accessor mixin
    private static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemTintSource>> ID_MAPPER = new ExtraCodecs.LateBoundIdMapper<>();
    /** A tint source as item models write it, by its type id. */
    public static final Codec<ItemTintSource> CODEC = ID_MAPPER.codec(Identifier.CODEC).dispatch("type", ItemTintSource::type, codec -> codec);

    private ItemTintSources() {}
}

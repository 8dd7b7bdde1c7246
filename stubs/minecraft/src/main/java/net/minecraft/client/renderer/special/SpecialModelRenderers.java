// Stand-in for Minecraft's SpecialModelRenderers: the registry of special model types (named by a mixin accessor), and their codec.
package net.minecraft.client.renderer.special;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;

import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

public final class SpecialModelRenderers {
    // The types by id; Fabric mods reach it through an accessor mixin
    private static final ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends SpecialModelRenderer.Unbaked<?>>> ID_MAPPER = new ExtraCodecs.LateBoundIdMapper<>();
    /** A special model as item models write it, by its type id. */
    public static final Codec<SpecialModelRenderer.Unbaked<?>> CODEC = ID_MAPPER.codec(Identifier.CODEC).dispatch("type", SpecialModelRenderer.Unbaked::type, codec -> codec);

    private SpecialModelRenderers() {}
}

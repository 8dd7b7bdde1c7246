package dev.pellatec.embersquesting.fabric.mixin.client;

import com.mojang.serialization.MapCodec;

import net.minecraft.client.color.item.ItemTintSource;
import net.minecraft.client.color.item.ItemTintSources;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ExtraCodecs;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the id mapper of item tint sources, so the book's tint source can be registered on
 * Fabric, which has no registration event for them.
 */
@Mixin(ItemTintSources.class)
public interface ItemTintSourcesAccessor {
    @Accessor("ID_MAPPER")
    static ExtraCodecs.LateBoundIdMapper<Identifier, MapCodec<? extends ItemTintSource>> eq$idMapper() {
        // Mixin replaces this body with a read of the field; the throw runs only if the accessor
        // was never applied.
        throw new AssertionError();
    }
}

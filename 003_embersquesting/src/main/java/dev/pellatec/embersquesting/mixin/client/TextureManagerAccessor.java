/*
 * Generates an accessor on TextureManager that returns its byPath map, so other code can read the
 * registered textures.
 */
package dev.pellatec.embersquesting.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the texture manager's registered textures keyed by path. */
@Mixin(TextureManager.class)
public interface TextureManagerAccessor {
    @Accessor("byPath")
    Map<Identifier, AbstractTexture> getByPath();
}

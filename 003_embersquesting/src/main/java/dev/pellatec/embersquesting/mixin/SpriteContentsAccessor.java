/*
 * Mixin accessor that reads the NativeImage held in a SpriteContents' originalImage field.
 */
package dev.pellatec.embersquesting.mixin;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage eq$originalImage();
}

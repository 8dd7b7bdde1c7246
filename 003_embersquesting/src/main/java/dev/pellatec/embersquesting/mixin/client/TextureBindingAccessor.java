package dev.pellatec.embersquesting.mixin.client;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the texture a render setup's sampler binding points at. The target is named by string,
 * since the binding is a nested type of RenderSetup that need not be visible from here.
 */
@Mixin(targets = "net.minecraft.client.renderer.rendertype.RenderSetup$TextureBinding")
public interface TextureBindingAccessor {
    /**
     * Reads the binding's field by name, so the name must match the field in the target.
     */
    @Accessor("location")
    Identifier eq$location();
}

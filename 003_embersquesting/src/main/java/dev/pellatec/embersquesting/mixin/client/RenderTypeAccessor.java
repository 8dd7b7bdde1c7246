package dev.pellatec.embersquesting.mixin.client;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the {@link RenderSetup} of a render type. */
@Mixin(RenderType.class)
public interface RenderTypeAccessor {
    /**
     * Named eq$ so the generated accessor cannot clash with a method of the same name on the
     * target.
     */
    @Accessor("state")
    RenderSetup eq$state();
}

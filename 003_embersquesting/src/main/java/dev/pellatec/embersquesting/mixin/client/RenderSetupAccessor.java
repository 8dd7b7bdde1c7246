package dev.pellatec.embersquesting.mixin.client;

import java.util.Map;

import net.minecraft.client.renderer.rendertype.RenderSetup;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the texture map of a {@link RenderSetup}. */
@Mixin(RenderSetup.class)
public interface RenderSetupAccessor {
    /**
     * The map is returned as held by the setup, so edits through it affect that render setup.
     */
    @Accessor("textures")
    Map<String, Object> eq$textures();
}

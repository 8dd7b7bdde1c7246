package dev.pellatec.embersquesting.mixin;

import com.google.common.cache.LoadingCache;
import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.ui.style.values.TextureValue;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Static accessor to LDLib's texture cache, keyed by string, and to its splitting of a texture
 * value's arguments.
 */
@Mixin(value = TextureValue.class, remap = false)
public interface TextureValueAccessor {
    @Accessor("CACHE")
    static LoadingCache<String, IGuiTexture> eq$cache() {
        // Mixin replaces this body, so it is never meant to run.
        throw new AssertionError();
    }

    /** LDLib's own split of a value's arguments at the top-level commas. */
    @Invoker("split")
    static String[] eq$split(String contents) {
        // Mixin replaces this body, so it is never meant to run.
        throw new AssertionError();
    }
}

/*
 * Builds, once per colour, a copy of the vanilla glint render type with the same format, mode and
 * buffer size, whose draws multiply the shader colour by an RGB tint. Repeat calls with the same
 * int return the cached type.
 */
package dev.pellatec.embersquesting.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.RenderType;

/**
 * The enchantment glint render type multiplied by a flat colour, one cached
 * render type per colour.
 */
public final class TintedGlint {

    private static final Map<Integer, RenderType> TYPES = new HashMap<>();

    private TintedGlint() {
    }

    public static RenderType get(int color) {
        return TYPES.computeIfAbsent(color, rgb -> {
            RenderType glint = RenderType.glint();
            return new RenderType("embersquesting_glint_" + Integer.toHexString(rgb), glint.format(),
                    glint.mode(), glint.bufferSize(), false, false, () -> {
                glint.setupRenderState();
                // Alpha is always 1, and bits above the low 24 are ignored. For example, 0xFF8800
                // gives (1, 0.533, 0, 1).
                RenderSystem.setShaderColor(
                        (rgb >> 16 & 0xFF) / 255F,
                        (rgb >> 8 & 0xFF) / 255F,
                        (rgb & 0xFF) / 255F,
                        1F);
            }, () -> {
                // The colour is reset to white so that draws after this type are not tinted.
                RenderSystem.setShaderColor(1F, 1F, 1F, 1F);
                glint.clearRenderState();
            }) {
            };
        });
    }
}

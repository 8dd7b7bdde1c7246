// Stand-in for LDLib2's ShaderTexture (a mixin target): only the members this mod calls.
package com.lowdragmc.lowdraglib2.gui.texture;

import com.lowdragmc.lowdraglib2.client.shader.LDShaderHolder;
import com.lowdragmc.lowdraglib2.gui.ui.rendering.GUIContext;
import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Set;
import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import org.jetbrains.annotations.Nullable;

/** A texture drawn by a core shader, held once set; nothing is drawn. */
public class ShaderTexture implements IGuiTexture {
    private Identifier shaderLocation;
    @Nullable private LDShaderHolder shaderHolder;

    public ShaderTexture(Identifier shaderLocation) {
        setShader(shaderLocation);
    }

    public ShaderTexture setShader(Identifier shaderLocation) {
        close();
        this.shaderLocation = shaderLocation;
        shaderHolder = LDShaderHolder.createSafe(Minecraft.getInstance().getResourceManager(), shaderLocation,
                com.mojang.blaze3d.vertex.DefaultVertexFormat.POSITION_TEX_COLOR);
        return this;
    }

    public Identifier getShaderLocation() {
        return shaderLocation;
    }

    @Override
    public void draw(GUIContext context, float x, float y, float width, float height) {
        drawInternal(context, x, y, width, height);
    }

    /** Selects the shader for the quad it would draw; no quad is drawn. */
    protected void drawInternal(GUIContext context, float x, float y, float width, float height) {
        LDShaderHolder holder = shaderHolder;
        if (holder != null) RenderSystem.setShader(() -> holder.getShaderInstance(Set.of(), Minecraft.getInstance().getResourceManager()));
    }

    public void close() {
        if (shaderHolder != null) shaderHolder.close();
        shaderHolder = null;
    }
}

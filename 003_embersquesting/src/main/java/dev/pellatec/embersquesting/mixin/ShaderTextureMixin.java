package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.LDLib2;
import com.lowdragmc.lowdraglib2.client.shader.LDShaderHolder;
import com.lowdragmc.lowdraglib2.gui.texture.ShaderTexture;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;

import dev.pellatec.embersquesting.client.shader.EQShaderTexture;
import dev.pellatec.embersquesting.client.shader.ShaderArgs;
import dev.pellatec.embersquesting.client.shader.ShaderFiles;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Lets a ShaderTexture compile its shader on the render thread, come back after close(),
// and take uniforms and defines from ShaderArgs.
@Mixin(value = ShaderTexture.class, remap = false)
public abstract class ShaderTextureMixin implements EQShaderTexture {

    @Shadow private Identifier shaderLocation;
    @Shadow @Nullable private LDShaderHolder shaderHolder;

    @Unique private boolean eq$closed;
    @Unique private ShaderArgs eq$args = ShaderArgs.NONE;

    /**
     * Replaces {@code setShader}: stores the location and, on the client, creates the
     * shader holder on the render thread.
     */
    @Inject(method = "setShader", at = @At("HEAD"), cancellable = true)
    private void eq$setShader(Identifier shaderLocation, CallbackInfoReturnable<ShaderTexture> cir) {
        this.shaderLocation = shaderLocation;
        if (LDLib2.isClient()) {
            eq$onRenderThread(this::eq$create);
        }
        // Cancels the original setShader, so its own holder creation never runs; the texture is
        // returned for chaining.
        cir.setReturnValue((ShaderTexture) (Object) this);
    }

    @Override
    public void eq$configure(ShaderArgs args) {
        this.eq$args = args;
        // Uniform writes must happen on the render thread.
        eq$onRenderThread(this::eq$apply);
    }

    // Runs inline on the render thread, otherwise queues the task for it; the client thread is
    // the render thread.
    @Unique
    private static void eq$onRenderThread(Runnable action) {
        if (RenderSystem.isOnRenderThread()) action.run();
        else Minecraft.getInstance().execute(action);
    }

    @Unique
    private void eq$create() {
        // Closes the previous holder before replacing it, so repeated setShader or reopen does not
        // keep the old one open.
        if (shaderHolder != null) shaderHolder.close();
        shaderHolder = LDShaderHolder.createSafe(ShaderFiles.provider(), shaderLocation, DefaultVertexFormat.POSITION_TEX_COLOR);
        // Uniforms are re-applied to each newly created holder, because a fresh shader has none of
        // the configured values.
        eq$apply();
    }

    @Unique
    private void eq$apply() {
        var holder = shaderHolder;
        // Before the holder exists this does nothing; eq$create applies the args once it does.
        if (holder == null) return;
        eq$args.uniforms().forEach((name, values) -> {
            var uniform = holder.baseInstance.getUniform(name);
            // Uniforms the shader does not declare are ignored.
            if (uniform == null) return;
            int glType = uniform.getType(); // 0-3 = int vectors, 4-7 = float vectors, above = matrices
            // Slot count: int types 0-3 give 1-4 components, float types 4-7 give 1-4, matrix
            // types use the uniform's own count. For example type 5 gives 2 floats.
            int slots = glType <= 3 ? glType + 1 : glType <= 7 ? glType - 3 : uniform.getCount();
            float[] value;
            // Values that ShaderArgs.fit rejects for this slot count are skipped rather than
            // failing the whole apply.
            try { value = ShaderArgs.fit(name, values, slots); }
            catch (IllegalArgumentException ignored) { return; }
            // Integer uniforms are cast from the fitted floats; components past the slot count are
            // written as zero.
            if (glType <= 3) uniform.setSafe((int) value[0],
                    slots > 1 ? (int) value[1] : 0,
                    slots > 2 ? (int) value[2] : 0,
                    slots > 3 ? (int) value[3] : 0);
            else if (glType <= 7) uniform.setSafe(value[0],
                    slots > 1 ? value[1] : 0f,
                    slots > 2 ? value[2] : 0f,
                    slots > 3 ? value[3] : 0f);
            else uniform.set(value);
        });
    }

    @Inject(method = "close", at = @At("TAIL"))
    private void eq$markClosed(CallbackInfo info) {
        eq$closed = true;
    }

    // Re-creates the shader on the first draw after close().
    @Inject(method = "drawInternal", at = @At("HEAD"))
    private void eq$reopen(CallbackInfo info) {
        // The flag is cleared before re-creating, so a single draw triggers at most one rebuild.
        if (eq$closed) {
            eq$closed = false;
            eq$create();
        }
    }

    /**
     * Swaps in the shader variant for the configured defines, if there are any.
     */
    @ModifyArg(method = "drawInternal",
            at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/systems/RenderSystem;setShader(Ljava/util/function/Supplier;)V", remap = true))
    private Supplier<RenderPipeline> eq$defines(Supplier<RenderPipeline> original) {
        var holder = shaderHolder;
        Set<String> defines = eq$args.defines();
        // No holder or no defines keeps LDLib's shader; otherwise the variant is looked up at draw
        // time.
        return holder == null || defines.isEmpty() ? original
                : () -> holder.getShaderInstance(defines, ShaderFiles.provider());
    }
}

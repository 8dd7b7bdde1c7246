/*
 * Takes over parsing of "shader" texture values that contain a comma. The first comma-separated
 * part becomes the shader location, and the remaining parts go to ShaderArgs. These are applied to
 * a new ShaderTexture through the EQShaderTexture interface.
 */
package dev.pellatec.embersquesting.mixin;

import com.lowdragmc.lowdraglib2.gui.texture.IGuiTexture;
import com.lowdragmc.lowdraglib2.gui.texture.ShaderTexture;
import com.lowdragmc.lowdraglib2.gui.ui.style.values.TextureValue;

import dev.pellatec.embersquesting.client.shader.EQShaderTexture;
import dev.pellatec.embersquesting.client.shader.ShaderArgs;

import java.util.Arrays;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

// Handles `shader,<location>,<args...>` style values: the first part is the shader
// location, the rest are parsed into ShaderArgs for the created texture.
@Mixin(value = TextureValue.class, remap = false)
public abstract class TextureValueMixin {

    /**
     * Runs before parseMainTexture. It sets a return value, and so cancels LDLib's parsing, only
     * when it handles the value itself.
     */
    @Inject(method = "parseMainTexture", at = @At("HEAD"), cancellable = true)
    private static void eq$shaderArgs(String tag, String contents, CallbackInfoReturnable<IGuiTexture> cir) {
        // Without extra arguments LDLib's own shader handling applies.
        if (!tag.equals("shader") || contents.indexOf(',') < 0) return;
        var parts = TextureValueAccessor.eq$split(contents);
        // Whitespace around each comma-separated part is stripped. For example, "shader, a:b, x"
        // gives "a:b" and "x".
        List<String> args = Arrays.stream(parts).map(String::strip).toList();
        var parsed = ShaderArgs.parse(args.subList(1, args.size()));
        var texture = new ShaderTexture(Identifier.parse(args.getFirst()));
        ((EQShaderTexture) texture).eq$configure(parsed);
        // The configured texture is returned in place of LDLib's own result.
        cir.setReturnValue(texture);
    }
}

/*
 * Wraps the glfwCreateWindow call in OsWindow.create so that no GL context is current while the
 * new window is created with its share context.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lowdragmc.lowdraglib2.client.window.OsWindow;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = OsWindow.class, remap = false)
public class OsWindowMixin {
    // Releases the current GL context while the shared window is created, then restores it.
    @WrapOperation(method = "create", at = @At(value = "INVOKE", target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow(IILjava/lang/CharSequence;JJ)J"))
    private static long eq$shareFromReleasedContext(int width, int height, CharSequence title, long monitor, long share, Operation<Long> original) {
        long current = GLFW.glfwGetCurrentContext();
        // The finally block restores the previous context even when creation throws. If no context
        // was current, current is 0 and 0 is restored.
        GLFW.glfwMakeContextCurrent(0L);
        try {
            return original.call(width, height, title, monitor, share);
        } finally {
            GLFW.glfwMakeContextCurrent(current);
        }
    }
}

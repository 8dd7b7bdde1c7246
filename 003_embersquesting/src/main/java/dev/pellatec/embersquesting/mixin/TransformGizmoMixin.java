/*
 * Redirects where LDLib's transform gizmo sends its vertices. In each listed draw method, the
 * immediate draw's getBuffer call is wrapped. When the gizmo's scene is a SceneStage, that stage's
 * gizmoBuffer for the render type is tried first, and the immediate buffer is used otherwise. The
 * mixin extends SceneObject so that getScene can be called on the gizmo.
 */
package dev.pellatec.embersquesting.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.lowdragmc.lowdraglib2.client.utils.RenderUtils;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.SceneObject;
import com.lowdragmc.lowdraglib2.editor.ui.sceneeditor.sceneobject.utils.TransformGizmo;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pellatec.embersquesting.client.editor.SceneStage;

import net.minecraft.client.renderer.rendertype.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(value = TransformGizmo.class, remap = false)
public abstract class TransformGizmoMixin extends SceneObject {
    // Inside a SceneStage the gizmo draws into the stage's own buffer when it provides one.
    @WrapOperation(method = {"drawBallOutline", "drawDragAxisGuide", "drawRotate", "drawRotateIndicator", "drawScale", "drawScreenRing", "drawTranslate"}, at = @At(value = "INVOKE", target = "Lcom/lowdragmc/lowdraglib2/client/utils/RenderUtils$ImmediateDraw;getBuffer(Lnet/minecraft/client/renderer/rendertype/RenderType;)Lcom/mojang/blaze3d/vertex/VertexConsumer;"))
    private VertexConsumer eq$seeThrough(RenderUtils.ImmediateDraw draw, RenderType type, Operation<VertexConsumer> original) {
        // getScene() is widened to Object so the SceneStage pattern test compiles regardless of
        // getScene's declared type.
        VertexConsumer buffer = (Object) getScene() instanceof SceneStage stage ? stage.gizmoBuffer(type) : null;
        return buffer != null ? buffer : original.call(draw, type);
    }
}

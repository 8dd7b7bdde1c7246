// Stand-in for LDLib2's ISceneEntityRenderHook: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.scene;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** Adjusts the pose an entity of a scene is drawn with. */
public interface ISceneEntityRenderHook {
    void applyEntity(Level level, Entity entity, PoseStack poseStack, float partialTicks);
}

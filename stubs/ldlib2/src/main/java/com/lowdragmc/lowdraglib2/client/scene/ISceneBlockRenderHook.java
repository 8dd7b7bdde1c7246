// Stand-in for LDLib2's ISceneBlockRenderHook: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.scene;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import org.joml.Vector3f;

/** Adjusts how a scene draws its blocks: offset, tint and block entity pose. */
public interface ISceneBlockRenderHook {
    default void applyBESR(Level level, BlockPos pos, BlockEntity blockEntity, PoseStack poseStack, float partialTicks) {
    }

    default Vector3f getOffset(Level level, BlockPos pos, BlockState state) {
        return new Vector3f();
    }

    default int getColorMultiplier(Level level, BlockPos pos, BlockState state) {
        return -1;
    }
}

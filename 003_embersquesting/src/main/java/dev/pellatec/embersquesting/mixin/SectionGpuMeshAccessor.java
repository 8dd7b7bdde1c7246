/*
 * Mixin accessor for LDLib's nested WorldSceneRenderer GPU section mesh class. It reads the mesh's
 * index buffer, which may be null, and its integer x, y and z origin.
 */
package dev.pellatec.embersquesting.mixin;

import com.mojang.blaze3d.buffers.GpuBuffer;

import org.jetbrains.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer$SectionGpuMesh", remap = false)
public interface SectionGpuMeshAccessor {
    @Accessor("indexBuffer")
    @Nullable
    GpuBuffer eq$indexBuffer();

    @Accessor("originX")
    int eq$originX();

    @Accessor("originY")
    int eq$originY();

    @Accessor("originZ")
    int eq$originZ();
}

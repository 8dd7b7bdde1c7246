/*
 * Mixin accessor, targeting LDLib's nested WorldSceneRenderer CPU section mesh class by name, that
 * reads its MeshData.
 */
package dev.pellatec.embersquesting.mixin;

import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "com.lowdragmc.lowdraglib2.client.scene.WorldSceneRenderer$SectionCpuMesh", remap = false)
public interface SectionCpuMeshAccessor {
    @Accessor("mesh")
    MeshData eq$mesh();
}

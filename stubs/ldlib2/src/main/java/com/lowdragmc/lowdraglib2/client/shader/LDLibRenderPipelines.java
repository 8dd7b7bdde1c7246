// Stand-in for LDLib2's LDLibRenderPipelines: only the members this mod calls.
package com.lowdragmc.lowdraglib2.client.shader;

import com.mojang.blaze3d.PrimitiveTopology;
import com.mojang.blaze3d.pipeline.DepthStencilState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.platform.CompareOp;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

public final class LDLibRenderPipelines {
    /** Lines drawn through everything: no depth test, no depth write. */
    public static final RenderPipeline NO_DEPTH_LINES = RenderPipeline.builder(RenderPipelines.GLOBALS_SNIPPET)
            .withVertexShader("core/rendertype_lines")
            .withFragmentShader("core/rendertype_lines")
            .withVertexBinding(0, DefaultVertexFormat.POSITION_COLOR)
            .withPrimitiveTopology(PrimitiveTopology.LINES)
            .withDepthStencilState(new DepthStencilState(CompareOp.ALWAYS_PASS, false))
            .withLocation(Identifier.fromNamespaceAndPath("ldlib2", "pipeline/no_depth_lines"))
            .build();

    private LDLibRenderPipelines() {
    }
}

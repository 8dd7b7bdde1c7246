// Stand-in for blaze3d's DepthStencilState: a pipeline's depth test and depth writes.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.CompareOp;

public record DepthStencilState(CompareOp depthTest, boolean writeDepth) {
}

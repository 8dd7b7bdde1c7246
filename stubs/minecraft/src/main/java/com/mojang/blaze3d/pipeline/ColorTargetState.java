// Stand-in for blaze3d's ColorTargetState: how a pipeline writes colour.
package com.mojang.blaze3d.pipeline;

public record ColorTargetState(BlendFunction blendFunction) {
}

// Stand-in for blaze3d's bind group layout: a named set of uniforms and samplers a pipeline binds.
package com.mojang.blaze3d.pipeline;

public record BindGroupLayout(String name) {
}

// Stand-in for blaze3d's BlendFunction: the blend factors of a pipeline.
package com.mojang.blaze3d.pipeline;

public record BlendFunction(String name) {
    public static final BlendFunction TRANSLUCENT = new BlendFunction("translucent");
}

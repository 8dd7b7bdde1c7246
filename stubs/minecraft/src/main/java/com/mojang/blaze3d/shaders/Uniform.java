// Stand-in for blaze3d's Uniform: a shader uniform (only imported by the mod).
package com.mojang.blaze3d.shaders;

public class Uniform {
}

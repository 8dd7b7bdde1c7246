// Stand-in for blaze3d's DefaultVertexFormat: the vertex layouts the mod names.
package com.mojang.blaze3d.vertex;

public final class DefaultVertexFormat {
    public static final VertexFormat POSITION_COLOR = new VertexFormat("position_color", 16);
    public static final VertexFormat POSITION_TEX_COLOR = new VertexFormat("position_tex_color", 24);

    private DefaultVertexFormat() {}
}

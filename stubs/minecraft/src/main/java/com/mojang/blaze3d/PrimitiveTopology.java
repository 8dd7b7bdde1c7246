// Stand-in for blaze3d's PrimitiveTopology: how vertices form primitives.
package com.mojang.blaze3d;

public enum PrimitiveTopology {
    LINES, LINE_STRIP, TRIANGLES, TRIANGLE_STRIP, TRIANGLE_FAN, QUADS
}
